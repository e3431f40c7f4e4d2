/*
 * Lists Trabajador items as rows with name, company, a presence checkbox and a status circle, and
 * reports presence changes by position to the hosting ActivityTrabajadores. A row is inflated only
 * when none is offered for reuse, and its views are cached in a ViewHolderItem kept as the row
 * tag. The context must be an ActivityTrabajadores, because the checkbox listener casts it.
 */
package com.renrefen.seventyeight.adaptadores;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrefen.seventyeight.ActivityTrabajadores;
import com.renrefen.seventyeight.R;
import com.renrefen.seventyeight.entidades.Trabajador;

import java.util.ArrayList;

public class AdaptadorTrabajadores extends ArrayAdapter<Trabajador> {
    private Context context;
    private LayoutInflater inflater;
    private int layoutFila;

    public AdaptadorTrabajadores(Context context, int resource, ArrayList<Trabajador> objects) {
        super(context, resource, objects);

        this.layoutFila = resource;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(final int position, View fila, @NonNull ViewGroup parent) {

        ViewHolderItem viewHolder;

        if (fila == null) {
            fila = this.inflater.inflate(layoutFila, null);

            viewHolder = new ViewHolderItem();
            viewHolder.tvNombre = (TextView) fila.findViewById(R.id.tvTrabajadorNombre);
            viewHolder.tvEmpresa = (TextView) fila.findViewById(R.id.tvTrabajadorEmpresa);
            viewHolder.cbPresente = (CheckBox) fila.findViewById(R.id.cbPresente);
            viewHolder.iv = (ImageView) fila.findViewById(R.id.ivTrabajadorImagen);

            fila.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderItem) fila.getTag();
        }
        final Trabajador t = getItem(position);

        if (t != null) {
            viewHolder.tvNombre.setText(t.getNombre());
            viewHolder.tvEmpresa.setText(t.getEmpresa());
            final ViewHolderItem item = viewHolder;
            // A new listener is set on every call, so position and t match the worker now shown in
            // a recycled row.
            viewHolder.cbPresente.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new state comes from the model, not from the checkbox's own toggle, and
                    // is always the opposite of isPresente(). For example, when isPresente() is
                    // true, the box is unchecked and false is sent. The adapter does not change
                    // the Trabajador itself.
                    if (t.isPresente()) {
                        item.cbPresente.setChecked(false);
                        ((ActivityTrabajadores) context).cambiarPresenteTrabajador(position, false);
                    }
                    else {
                        item.cbPresente.setChecked(true);
                        ((ActivityTrabajadores) context).cambiarPresenteTrabajador(position, true);
                    }
                }
            });
            // The checked state is set from the model every time, because a recycled checkbox
            // keeps the state of the row it showed before.
            if (t.isPresente())
                viewHolder.cbPresente.setChecked(true);
            else
                viewHolder.cbPresente.setChecked(false);
            // Status circle: 0 gives circlerojo, 1 gives circleverde and any other value gives
            // circleamarillo. This order differs from AdaptadorProyectos, where 1 gives
            // circleamarillo.
            if (t.getEstado() == 0) {
                viewHolder.iv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.circlerojo));
            } else if (t.getEstado() == 1) {
                viewHolder.iv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.circleverde));
            } else {
                viewHolder.iv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.circleamarillo));
            }

        }
        return fila;
    }

    static class ViewHolderItem {
        TextView tvNombre, tvEmpresa;
        ImageView iv;
        CheckBox cbPresente;
    }
}
