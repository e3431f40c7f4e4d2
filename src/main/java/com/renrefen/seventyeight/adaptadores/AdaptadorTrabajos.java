/*
 * Binds each Trabajo of a list to a row layout showing its name, description and date. getView
 * inflates the row layout only when no recycled row is passed in. It caches the row's three text
 * views in a ViewHolderItem stored as the row's tag, so the id lookups run once per row and later
 * binds only set text.
 */
package com.renrefen.seventyeight.adaptadores;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renrefen.seventyeight.R;
import com.renrefen.seventyeight.entidades.Trabajo;

import java.util.ArrayList;

public class AdaptadorTrabajos extends ArrayAdapter<Trabajo> {
	private LayoutInflater inflater;
	private int layoutFila;
	private Context context;
	
	static class ViewHolderItem {
        TextView tvNombre;
        TextView tvDesc;
        TextView tvFecha;
    }
 
	public AdaptadorTrabajos(Context context, int resource, ArrayList<Trabajo> objects) {
		super(context, resource, objects);
		layoutFila = resource;
		inflater = LayoutInflater.from(context);
		this.context = context;
	}
	
	@Override
	public View getView(int position, View fila , ViewGroup parent) {
		ViewHolderItem viewHolder;
		
		if (fila == null) {
			fila = inflater.inflate(layoutFila, null);
			viewHolder= new ViewHolderItem();
			// The layout given to the constructor must contain these three ids, or the holder
			// keeps a null view and setText fails.
			viewHolder.tvNombre= ((TextView)fila.findViewById(R.id.tvTrabajoTitulo));
			viewHolder.tvDesc= ((TextView)fila.findViewById(R.id.tvTrabajoDescripcion));
			viewHolder.tvFecha= ((TextView)fila.findViewById(R.id.tvTrabajoFecha));
			fila.setTag(viewHolder);
        } else
            viewHolder = (ViewHolderItem) fila.getTag();
		
		Trabajo t = getItem(position);

		// A null item leaves a recycled row showing the texts from its previous use.
		if (t != null){
			viewHolder.tvNombre.setText(t.getNombre());
			viewHolder.tvDesc.setText(t.getDescripcion());
			viewHolder.tvFecha.setText(t.getFecha());
		}
		
		return(fila);
		
	}
}
