/*
 * Lists KilometrajeLista entries as rows with a date column and a kilometres column. A row is
 * inflated from the layout given to the constructor only when no view is offered for reuse. Its
 * two TextViews are cached in a ViewHolderItem kept as the row tag, so recycled rows are refilled
 * without new lookups.
 */
package com.renrefen.seventyeight.adaptadores;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renrefen.seventyeight.R;
import com.renrefen.seventyeight.entidades.KilometrajeLista;

import java.util.ArrayList;

public class AdaptadorKilometraje extends ArrayAdapter<KilometrajeLista> {
    private Context context;
    private LayoutInflater inflater;
    private int layoutFila;

    public AdaptadorKilometraje(Context context, int resource, ArrayList<KilometrajeLista> objects) {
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
            viewHolder.tvFecha = (TextView) fila.findViewById(R.id.tvFilaKilometrosFecha);
            viewHolder.tvKilometros = (TextView) fila.findViewById(R.id.tvFilaKilometrosKilometros);
            fila.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderItem) fila.getTag();
        }

        KilometrajeLista k = getItem(position);

        // getItem returns null only if the backing list holds a null element. The row then keeps
        // its earlier text, or the layout's defaults if the row is new.
        if (k != null) {
            viewHolder.tvFecha.setText(k.getFecha());
            viewHolder.tvKilometros.setText(k.getKilometros());
        }
        return fila;
    }

    static class ViewHolderItem {
        TextView tvFecha, tvKilometros;
    }
}
