/*
 * Shows a grid of plan bitmaps inside a dialog and reports which one the user picks. Each row is
 * inflated once, and its ImageView and Button are kept in a ViewHolder tag. On every getView call
 * the bitmap at that position is scaled to 300 by 400 pixels and the button's listener is
 * replaced. Pressing the button passes the plan position, plus the question position given at
 * construction, to ActivityPreguntas and then dismisses the dialog.
 */
package com.renrefen.seventyeight.adaptadores;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.renrefen.seventyeight.ActivityPreguntas;
import com.renrefen.seventyeight.R;

import java.util.ArrayList;

public class GridViewAdapter extends ArrayAdapter {
    private Context context;
    private int layoutResourceId;
    private ArrayList<Bitmap> data = new ArrayList<Bitmap>();
    private int posicionPregunta;
    private Dialog dialog;
    
    public GridViewAdapter(Context context, int layoutResourceId, ArrayList<Bitmap> data, int posicionPregunta, Dialog dialog) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.posicionPregunta = posicionPregunta;
        this.dialog = dialog;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = convertView;
        ViewHolder holder = null;

        if(row == null){
            // The context must be an Activity, and for the click handler an ActivityPreguntas, or
            // the casts throw ClassCastException.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) row.findViewById(R.id.ivFilaDialogoPlano);
            holder.boton = ((Button) row.findViewById(R.id.btnFilaDialogoPlano));
            row.setTag(holder);
        }else{
            holder = (ViewHolder)row.getTag();
        }

        // A new scaled copy is made on every bind, without filtering and without keeping the
        // aspect ratio: a 600x600 plan is shown as 300x400.
        Bitmap bm = Bitmap.createScaledBitmap(data.get(position), 300, 400, false);

        holder.image.setImageBitmap(bm);
        // The listener is set anew on each bind, so a recycled row reports its current position
        // rather than the one it was created for.
        holder.boton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((ActivityPreguntas)context).seleccionadoPlano(position, posicionPregunta);
				dialog.dismiss();
			}
		});

        return row;
    }

    static class ViewHolder {
        ImageView image;
        Button boton;
    }
}
