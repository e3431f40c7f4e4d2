/*
 * Feeds Cliente items to a list view, one row per item showing its name and a bitmap image. A row
 * is inflated from the layout resource passed to the constructor only when the list offers no view
 * to reuse. Its child views are then cached in a ViewHolderItem kept as the row's tag, so later
 * calls on a recycled row skip the lookups.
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
import com.renrefen.seventyeight.entidades.Cliente;

import java.util.ArrayList;

public class AdaptadorClientes extends ArrayAdapter<Cliente> {
    private Context context;
    private LayoutInflater inflater;
    private int layoutFila;

    public AdaptadorClientes(Context context, int resource, ArrayList<Cliente> objects) {
        super(context, resource, objects);

        this.layoutFila = resource;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, View fila, @NonNull ViewGroup parent) {

        ViewHolderItem viewHolder;

        // A null fila means there is no row to recycle. A non-null one must have come from this
        // adapter, because its tag is cast to ViewHolderItem.
        if (fila == null) {
            fila = this.inflater.inflate(layoutFila, null);

            viewHolder = new ViewHolderItem();
            viewHolder.tvNombre = (TextView) fila.findViewById(R.id.tvClienteNombre);
            viewHolder.ivLogo = (ImageView) fila.findViewById(R.id.ivClienteImagen);

            fila.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderItem) fila.getTag();
        }

        Cliente c = getItem(position);

        if (c != null) {
            viewHolder.tvNombre.setText(c.getNombre());
            viewHolder.ivLogo.setImageBitmap(c.getImagen());
        }
        return fila;
    }

    static class ViewHolderItem {
        TextView tvNombre;
        ImageView ivLogo;
    }
}
