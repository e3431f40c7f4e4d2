/*
 * Shows Proyecto items as rows with the project name, its client and a status circle. A row is
 * inflated from the constructor's layout only when none is offered for reuse, and its views are
 * cached in a ViewHolderItem kept as the row tag.
 */
package com.renrefen.seventyeight.adaptadores;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrefen.seventyeight.R;
import com.renrefen.seventyeight.entidades.Proyecto;

import java.util.ArrayList;

public class AdaptadorProyectos extends ArrayAdapter<Proyecto> {
    private Context context;
    private LayoutInflater inflater;
    private int layoutFila;

    public AdaptadorProyectos(Context context, int resource, ArrayList<Proyecto> objects) {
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
            // getEstado chooses the circle drawable: 0 gives circlerojo, 1 gives circleamarillo,
            // and any other value, negatives included, gives circleverde. For example, estado 2
            // shows circleverde. The image is set on every non-null item, so a recycled row is
            // updated to this project's circle.
            if (p.getEstado() == 0) {
                // ContextCompat.getDrawable needs a Context, so the drawable is resolved through
                // the context field the constructor stores.
                viewHolder.iv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.circlerojo));
            } else if (p.getEstado() == 1) {
                viewHolder.iv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.circleamarillo));
            } else {
                viewHolder.iv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.circleverde));
            }

        }
        return fila;
    }

    static class ViewHolderItem {
        TextView tvNombre, tvCliente;
        ImageView iv;
    }
}
