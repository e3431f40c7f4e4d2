/*
 * Lists TicketLista entries as rows with a date, an expense type and an amount. A row is inflated
 * from the constructor's layout only when none is offered for reuse, and its three TextViews are
 * cached in a ViewHolderItem stored as the row tag.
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
import com.renrefen.seventyeight.entidades.TicketLista;

import java.util.ArrayList;

public class AdaptadorTickets extends ArrayAdapter<TicketLista> {
    private Context context;
    private LayoutInflater inflater;
    private int layoutFila;

    public AdaptadorTickets(Context context, int resource, ArrayList<TicketLista> objects) {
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
            viewHolder.tvFecha = (TextView) fila.findViewById(R.id.tvFilaTicketFecha);
            viewHolder.tvTipoGasto = (TextView) fila.findViewById(R.id.tvFilaTicketTipoGasto);
            viewHolder.tvConcepto = (TextView) fila.findViewById(R.id.tvFilaTicketConcepto);

            fila.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderItem) fila.getTag();
        }

        TicketLista t = getItem(position);

        if (t != null) {
            viewHolder.tvFecha.setText(t.getFecha());
            viewHolder.tvTipoGasto.setText(t.getTipoGasto());
            // The tvConcepto view shows the amount from getValor(), followed by a space and the
            // euro sign. String concatenation turns the value into text whatever its type, so a
            // value of 12.5 appears as "12.5 €".
            viewHolder.tvConcepto.setText(t.getValor() + " €");
        }
        return fila;
    }

    static class ViewHolderItem {
        TextView tvFecha, tvTipoGasto, tvConcepto;
    }
}
