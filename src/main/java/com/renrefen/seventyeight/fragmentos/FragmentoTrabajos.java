/*
 * Fills a ListView of Trabajo entries built directly in onCreateView, with no background loading.
 * Ten entries are generated from the loop index and shown through AdaptadorTrabajos using the
 * fila_trabajos row layout.
 */
package com.renrefen.seventyeight.fragmentos;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renrefen.seventyeight.R;
import com.renrefen.seventyeight.adaptadores.AdaptadorTrabajos;
import com.renrefen.seventyeight.entidades.Trabajo;

import java.util.ArrayList;

public class FragmentoTrabajos extends Fragment {

    private View layout;
    private ArrayList<Trabajo> listaTrabajos;
    private ListView lvTrabajos;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.layout_fragmento_trabajos, container, false);
        listaTrabajos = new ArrayList<>();


        //Datos ejemplo
        for(int i = 0; i<10; i++){
            Trabajo t = new Trabajo();
            t.setNombre("Titulo para trabajo " + i);
            t.setDescripcion("Esto es una descripción para el trabajo " + i);
            // The date text repeats the index three times; for example, i = 3 gives "3/3/3".
            t.setFecha(i +"/"+ i + "/" + i);
            listaTrabajos.add(t);
        }

        lvTrabajos = (ListView) layout.findViewById(R.id.lvTrabajos);
        // The adapter gets the list after all ten entries have been added, so the list shows them
        // all on first draw.
        AdaptadorTrabajos adapter = new AdaptadorTrabajos(layout.getContext(), R.layout.fila_trabajos, listaTrabajos);
        lvTrabajos.setAdapter(adapter);

        return layout;
    }




}
