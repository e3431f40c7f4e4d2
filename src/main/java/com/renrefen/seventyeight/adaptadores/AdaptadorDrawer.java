/*
 * Shows ItemDrawer entries as one-line rows. A row is inflated from the constructor's layout only
 * when none is offered for reuse, and its TextView is cached in a ViewHolderItem stored as the row
 * tag.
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
import com.renrefen.seventyeight.entidades.ItemDrawer;

import java.util.ArrayList;

public class AdaptadorDrawer extends ArrayAdapter<ItemDrawer> {
    private Context context;
    private LayoutInflater inflater;
    private int layoutFila;

    public AdaptadorDrawer(Context context, int resource, ArrayList<ItemDrawer> objects) {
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
            viewHolder.tvDrawer = (TextView) fila.findViewById(R.id.tvFilaDrawer);
            fila.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderItem) fila.getTag();
        }

        ItemDrawer itemDrawer = getItem(position);

        if (itemDrawer != null) {
            viewHolder.tvDrawer.setText(itemDrawer.getTitle());
            // Besides showing the title, the TextView also carries it as its own tag. That tag
            // belongs to the TextView and is separate from the holder stored on the row view, so
            // both exist side by side.
            viewHolder.tvDrawer.setTag(itemDrawer.getTitle());
        }
        return fila;
    }

    static class ViewHolderItem {
        TextView tvDrawer;
    }
}
