/*
 * Shows Proyecto items as rows with name and client only, hiding the image view. It looks up the
 * same view ids as AdaptadorProyectos. A row is inflated only when no view is offered for reuse,
 * and its views are cached in a ViewHolderItem set as the row tag.
 */
package com.renrefen.seventyeight.adaptadores;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrefen.seventyeight.R;
import com.renrefen.seventyeight.entidades.Proyecto;

import java.util.ArrayList;

public class AdaptadorProyectosTrabajadores extends ArrayAdapter<Proyecto> {
    private Context context;
    private LayoutInflater inflater;
    private int layoutFila;

    public AdaptadorProyectosTrabajadores(Context context, int resource, ArrayList<Proyecto> objects) {
        super(context, resource, objects);

        this.layoutFila = resource;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, View fila, @NonNull ViewGroup parent) {

        ViewHolderItem viewHolder;

        if (fila == null) {
            fila = this.inflater.inflate(layoutFila, null);

            viewHolder = new ViewHolderItem();
            viewHolder.tvNombre = (TextView) fila.findViewById(R.id.tvProyectoNombre);
            viewHolder.tvCliente = (TextView) fila.findViewById(R.id.tvProyectoCliente);
            viewHolder.iv = (ImageView) fila.findViewById(R.id.ivProyectoImagen);

            fila.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderItem) fila.getTag();
        }
        Proyecto p = getItem(position);

        if (p != null) {
            viewHolder.tvNombre.setText(p.getNombre());
            viewHolder.tvCliente.setText(p.getCliente());
            // The image is made INVISIBLE rather than GONE, so it still takes up its space in the
            // row. The project's estado is not shown by this adapter.
            viewHolder.iv.setVisibility(View.INVISIBLE);

        }
        return fila;
    }

    static class ViewHolderItem {
        TextView tvNombre, tvCliente;
        ImageView iv;
    }
}
