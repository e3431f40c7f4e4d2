/*
 * Shows the user's projects in a list and, for a project whose estado is 0 or 1, asks for
 * confirmation before opening ActivityInforme for it. onCreateView reads the user id from
 * MainActivity and, when it is non-empty, starts Hilo. Hilo fetches the projects through
 * Manejador.getProyectos behind a progress dialog, then binds them to the ListView with a click
 * listener. The confirmation launches ActivityInforme with request code 101, and onActivityResult
 * swaps in a new instance of this fragment when that activity returns RESULT_OK. listaProyectos is
 * shared by the background load, the adapter and the click handlers, which index into it by row
 * position.
 */
package com.renrefen.seventyeight.fragmentos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.renrefen.seventyeight.ActivityInforme;
import com.renrefen.seventyeight.MainActivity;
import com.renrefen.seventyeight.R;
import com.renrefen.seventyeight.adaptadores.AdaptadorProyectosTrabajadores;
import com.renrefen.seventyeight.entidades.Proyecto;
import com.renrefen.seventyeight.manejadores.Manejador;

import java.util.ArrayList;

public class FragmentoProyectosInforme extends Fragment {

    /**
     * Root view from onCreateView; its context backs every toast, dialog and intent here, so all
     * handlers rely on onCreateView having run first.
     */
    private View layout;
    private ListView lvProyecto;
    /**
     * Starts as an empty list in onCreateView and is replaced by Hilo on success; clicked row
     * positions index straight into it, so it must be the same list the adapter was built from.
     */
    private ArrayList<Proyecto> listaProyectos;
    /**
     * Created in Hilo's onPreExecute and dismissed in its onPostExecute.
     */
    private ProgressDialog dialog;
    private String idusuario;

    public FragmentoProyectosInforme() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        layout = inflater.inflate(R.layout.layout_fragmento_proyectos, container, false);
        listaProyectos = new ArrayList<>();

        // Assumes the host is MainActivity, otherwise the cast throws ClassCastException;
        // getIdusuario must not return null, since equals is called on the result next.
        idusuario = ((MainActivity)getActivity()).getIdusuario();

        lvProyecto = (ListView) layout.findViewById(R.id.lvProyectos);
        // An empty id skips the load, so the list gets no adapter and no click listener.
        if (idusuario.equals(""))
            Toast.makeText(layout.getContext(), "No se ha podido identificar el usuario", Toast.LENGTH_LONG).show();
        else
            new Hilo().execute();


        return layout;
    }

    /**
     * position is final so the Si listener can read listaProyectos when pressed; the project must
     * still sit at that index at that moment.
     */
    private void sacarDialogoAuditoria(final int position, String titulo) {

        AlertDialog.Builder builder1 = new AlertDialog.Builder(layout.getContext());
        builder1.setMessage(titulo);
        builder1.setCancelable(true);
        builder1.setPositiveButton(
                "Si",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent i = new Intent(layout.getContext(), ActivityInforme.class);
                        // The id goes in with whatever type getId returns, so ActivityInforme must
                        // read it with the matching getter; the Kilometraje and Tickets fragments
                        // send it as a String instead.
                        i.putExtra("idproyecto", listaProyectos.get(position).getId());
                        // Using the fragment's own startActivityForResult routes the result to
                        // this fragment's onActivityResult, where 101 is checked.
                        startActivityForResult(i, 101);
                    }
                });
        builder1.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();

    }



    /**
     * Loads the projects off the UI thread. doInBackground replaces listaProyectos, and
     * onPostExecute reads it on the UI thread only after that returns.
     */
    private class Hilo extends AsyncTask<Integer,Integer,Integer>{

        /**
         * Set only in the catch block; onPostExecute uses it to choose between the error toast and
         * binding the list.
         */
        boolean error = false;

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                listaProyectos = Manejador.getProyectos(idusuario);

            } catch (Exception e) {
                // On failure listaProyectos keeps the empty list set in onCreateView.
                error = true;
                e.printStackTrace();
            }
            // The result is unused; outcome passes through listaProyectos and error instead.
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            if (error)
                Toast.makeText(layout.getContext(),"Error al obtener los datos",Toast.LENGTH_LONG).show();
            else {
                AdaptadorProyectosTrabajadores adapter = new AdaptadorProyectosTrabajadores(layout.getContext(), R.layout.fila_proyectos, listaProyectos);
                lvProyecto.setAdapter(adapter);
                lvProyecto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Estado 0 and 1 both open the same confirmation; any other value, for
                        // example 2, only shows the inactive-project toast.
                        if (listaProyectos.get(position).getEstado() == 0) {
                            sacarDialogoAuditoria(position,"¿Abrir informe?");
                        } else if (listaProyectos.get(position).getEstado() == 1) {
                            sacarDialogoAuditoria(position, "¿Abrir informe?");
                        } else {
                            Toast.makeText(layout.getContext(), "Este proyecto no está activo", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
            // Runs after both branches, so the dialog from onPreExecute closes on success and on
            // error alike.
            dialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground starts, so dialog is set by the time
            // onPostExecute dismisses it.
            dialog = ProgressDialog.show(layout.getContext(), "","Cargando datos...", true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Log.d("activityresult", requestCode +" "+resultCode);

        // Any other request code, or a result such as RESULT_CANCELED from backing out, leaves the
        // current list as it is.
        if (requestCode == 101){
            // A fresh instance goes to cambiarFragmento, and once shown its onCreateView fetches
            // the list again.
            if (resultCode == Activity.RESULT_OK){
                ((MainActivity)getActivity()).cambiarFragmento(new FragmentoProyectosInforme());
            }
        }
    }

}
