/*
 * Renders each Pregunta as a row with its name, answer buttons, an optional arrow and up to three
 * attachment icons, and forwards taps to the hosting ActivityPreguntas by row position.
 * getRespuesta() decides which button starts highlighted. getFija() decides whether the row offers
 * Si, No and a third button, or the two-button Repasado / Pendiente variant. Because rows are
 * recycled, each call sets the text colour, button backgrounds, button texts, attachment
 * visibility and listeners again from the current item. The context passed in must be an
 * ActivityPreguntas, since every click handler casts it.
 */
package com.renrefen.seventyeight.adaptadores;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrefen.seventyeight.ActivityPreguntas;
import com.renrefen.seventyeight.R;
import com.renrefen.seventyeight.entidades.Pregunta;

import java.util.ArrayList;

public class AdaptadorPreguntas extends ArrayAdapter<Pregunta> {
    private Context context;
    private LayoutInflater inflater;
    private int layoutFila;

    public AdaptadorPreguntas(Context context, int resource, ArrayList<Pregunta> objects) {
        super(context, resource, objects);

        this.layoutFila = resource;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(final int position, View fila, @NonNull ViewGroup parent) {

        ViewHolderItem viewHolder;

        // Inflation and the eight findViewById lookups happen only for a new row; after that, the
        // holder stored as the row tag is reused.
        if (fila == null) {
            fila = this.inflater.inflate(layoutFila, null);

            viewHolder = new ViewHolderItem();
            viewHolder.tvNombre = (TextView) fila.findViewById(R.id.tvPreguntaNombre);
            viewHolder.btnSi = (Button) fila.findViewById(R.id.btnPreguntaSi);
            viewHolder.btnNo = (Button) fila.findViewById(R.id.btnPreguntaNo);
            viewHolder.btnNa = (Button) fila.findViewById(R.id.btnPreguntaNA);
            viewHolder.llFlecha = (LinearLayout) fila.findViewById(R.id.llPreguntaFlecha);
            viewHolder.doc1 = (ImageView) fila.findViewById(R.id.ivDoc1);
            viewHolder.doc2 = (ImageView) fila.findViewById(R.id.ivDoc2);
            viewHolder.doc3 = (ImageView) fila.findViewById(R.id.ivDoc3);

            fila.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderItem) fila.getTag();
        }
        final Pregunta p = getItem(position);

        if (p != null) {
            viewHolder.tvNombre.setText(p.getNombre());
            // Non-fixed questions without a photo are shown in red
            final boolean errorfoto;
            // errorfoto keeps this result for the arrow check further down. A null photo and an
            // empty one count the same, and rows with fija 1 are never flagged, whatever their
            // photo.
            if (p.getFija() != 1 && (p.getFoto() == null || p.getFoto().equals(""))) {
                viewHolder.tvNombre.setTextColor(Color.RED);
                errorfoto = true;
            } else {
                viewHolder.tvNombre.setTextColor(Color.BLACK);
                errorfoto = false;
            }
            // Answer code to highlight: 0 gives the No button botonnocompleto, 1 gives Si
            // botonsicompleto, 2 gives the third button botonsicompleto, and any other value
            // leaves all three on botoncompleto. Every branch sets all three buttons, because a
            // recycled row may still show the highlight of the question it held before.
            if (p.getRespuesta() == 0) {
                viewHolder.btnNo.setBackgroundResource(R.drawable.botonnocompleto);
                viewHolder.btnSi.setBackgroundResource(R.drawable.botoncompleto);
                viewHolder.btnNa.setBackgroundResource(R.drawable.botoncompleto);
            } else if (p.getRespuesta() == 1) {
                viewHolder.btnSi.setBackgroundResource(R.drawable.botonsicompleto);
                viewHolder.btnNo.setBackgroundResource(R.drawable.botoncompleto);
                viewHolder.btnNa.setBackgroundResource(R.drawable.botoncompleto);
            } else if (p.getRespuesta() == 2) {
                viewHolder.btnNa.setBackgroundResource(R.drawable.botonsicompleto);
                viewHolder.btnNo.setBackgroundResource(R.drawable.botoncompleto);
                viewHolder.btnSi.setBackgroundResource(R.drawable.botoncompleto);
            } else {
                viewHolder.btnNa.setBackgroundResource(R.drawable.botoncompleto);
                viewHolder.btnNo.setBackgroundResource(R.drawable.botoncompleto);
                viewHolder.btnSi.setBackgroundResource(R.drawable.botoncompleto);
            }
            final ViewHolderItem item = viewHolder;
            // Listeners are set again on every call and replace those from the row's earlier use,
            // so position refers to the question now shown. The highlight changes on screen at
            // once, and the activity is told afterwards.
            viewHolder.btnSi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.btnSi.setBackgroundResource(R.drawable.botonsicompleto);
                    item.btnNo.setBackgroundResource(R.drawable.botoncompleto);
                    item.btnNa.setBackgroundResource(R.drawable.botoncompleto);
                    ((ActivityPreguntas) context).pinchadoSi(position);

                }
            });
            // Tapping No changes the highlight the same way, then hands the position to the
            // activity's elegirPlano.
            viewHolder.btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.btnNo.setBackgroundResource(R.drawable.botonnocompleto);
                    item.btnSi.setBackgroundResource(R.drawable.botoncompleto);
                    item.btnNa.setBackgroundResource(R.drawable.botoncompleto);
                    ((ActivityPreguntas) context).elegirPlano(position);

                }
            });
            // The arrow shows only when the answer code is 0, fija is 0 and there is no photo
            // error; tapping it calls apretadoFlecha with the position. Example: answer code 0,
            // fija 0 and a photo set gives a visible arrow. The same row with fija 1, or with
            // answer code 1, hides it.
            if (p.getRespuesta() == 0 && p.getFija() != 1 && !errorfoto) {
                if (p.getRespuesta() == 0 && p.getFija() == 0 && !errorfoto) {
                    viewHolder.llFlecha.setVisibility(View.VISIBLE);
                    viewHolder.llFlecha.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((ActivityPreguntas) context).apretadoFlecha(position);
                        }
                    });

                }
            } else {
                viewHolder.llFlecha.setVisibility(View.INVISIBLE);
            }
            // With fija 1, the third button is shown and the two main buttons read Si and No.
            // Otherwise the third button is set to GONE, so it takes no space, and the main
            // buttons get the review texts.
            if (p.getFija() == 1) {
                viewHolder.btnNa.setVisibility(View.VISIBLE);
                // Tapping the third button highlights it with botonsicompleto and reports the
                // position through apretadoNa.
                viewHolder.btnNa.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        item.btnNa.setBackgroundResource(R.drawable.botonsicompleto);
                        item.btnSi.setBackgroundResource(R.drawable.botoncompleto);
                        item.btnNo.setBackgroundResource(R.drawable.botoncompleto);
                        if (p.getFija() != 1) {
                            item.btnSi.setEnabled(false);
                            item.btnNo.setEnabled(false);
                            item.btnNa.setEnabled(false);
                        }
                        ((ActivityPreguntas) context).apretadoNa(position);
                    }
                });
                viewHolder.btnNo.setText("No");
                viewHolder.btnSi.setText("Si");
            } else {
                viewHolder.btnNa.setVisibility(View.GONE);
                viewHolder.btnNo.setText("Pendiente de nueva revisión");
                viewHolder.btnSi.setText("Repasado");
            }
            // Each attachment icon is visible only when its path is non-empty, and tapping it
            // passes that path to pinchadoDocumento. getAdjunto1, getAdjunto2 and getAdjunto3 must
            // not return null, because length() is called on them directly. Each path is copied
            // into a final local so its listener keeps this row's value.
            if (p.getAdjunto1().length() > 0) {
                final String ruta = p.getAdjunto1();
                viewHolder.doc1.setVisibility(View.VISIBLE);
                viewHolder.doc1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ActivityPreguntas) context).pinchadoDocumento(ruta);
                    }
                });
            } else viewHolder.doc1.setVisibility(View.GONE);
            if (p.getAdjunto2().length() > 0) {
                final String ruta = p.getAdjunto2();
                viewHolder.doc2.setVisibility(View.VISIBLE);
                viewHolder.doc2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ActivityPreguntas) context).pinchadoDocumento(ruta);
                    }
                });
            } else viewHolder.doc2.setVisibility(View.GONE);
            if (p.getAdjunto3().length() > 0) {
                final String ruta = p.getAdjunto3();
                viewHolder.doc3.setVisibility(View.VISIBLE);
                viewHolder.doc3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ActivityPreguntas) context).pinchadoDocumento(ruta);
                    }
                });
            } else viewHolder.doc3.setVisibility(View.GONE);
        }
        return fila;
    }

    static class ViewHolderItem {
        TextView tvNombre;
        Button btnSi, btnNo, btnNa;
        ImageView doc1, doc2, doc3;
        LinearLayout llFlecha;
    }
}
