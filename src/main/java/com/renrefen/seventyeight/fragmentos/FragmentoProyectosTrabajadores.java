/*
 * Shows the signed-in user's projects in a list and, after a yes/no prompt, opens
 * ActivityTrabajadores for the chosen project. onCreateView reads the user id from the hosting
 * MainActivity and, when it is not empty, starts Hilo. Hilo shows a progress dialog, loads the
 * projects off the main thread, then binds them to the ListView and attaches a click handler. The
 * background task, the adapter and the click handlers all share listaProyectos. When the launched
 * activity returns RESULT_OK, the fragment replaces itself so the list is loaded again.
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

import com.renrefen.seventyeight.ActivityTrabajadores;
import com.renrefen.seventyeight.MainActivity;
import com.renrefen.seventyeight.R;
import com.renrefen.seventyeight.adaptadores.AdaptadorProyectosTrabajadores;
import com.renrefen.seventyeight.entidades.Proyecto;
import com.renrefen.seventyeight.manejadores.Manejador;

import java.util.ArrayList;

public class FragmentoProyectosTrabajadores extends Fragment {

    private View layout;
    /**
     * Starts empty in onCreateView and is replaced by the background result, so row positions
     * index into whatever list Hilo produced.
     */
    private ArrayList<Proyecto> listaProyectos;
    private ListView lvProyecto;
    private String idusuario;
    /**
     * Created in onPreExecute and closed in onPostExecute, on both the success path and the error
     * path.
     */
    private ProgressDialog dialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.layout_fragmento_proyectos, container, false);
        listaProyectos = new ArrayList<>();
        // The cast requires the host activity to be MainActivity; any other host throws
        // ClassCastException here.
        idusuario = ((MainActivity) getActivity()).getIdusuario();

        lvProyecto = (ListView) layout.findViewById(R.id.lvProyectos);

        // With an empty id nothing is loaded, no adapter is set, and the list view stays blank.
        if (idusuario.equals("")) {
            Toast.makeText(layout.getContext(), "No se ha podido identificar el usuario", Toast.LENGTH_LONG).show();
        } else {
            new Hilo().execute();
        }

        return layout;
    }

    /**
     * Builds a cancelable confirmation. "Si" starts ActivityTrabajadores for result, passing the
     * project's id as "idproyecto". "No", back or a tap outside the dialog only closes it.
     */
    private void sacarDialogoAuditoria(final int position, String titulo){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(layout.getContext());
        builder1.setMessage(titulo);
        builder1.setCancelable(true);

        builder1.setPositiveButton(
                "Si",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(layout.getContext(), ActivityTrabajadores.class);
                        // position indexes listaProyectos, the same list handed to the adapter,
                        // so the tapped row and the project match.
                        intent.putExtra("idproyecto",listaProyectos.get(position).getId());
                        // The result comes back through onActivityResult, which checks for this
                        // same code.
                        startActivityForResult(intent,101);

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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("activityresult",requestCode + " " + resultCode);
        // 101 is the request code used in sacarDialogoAuditoria. On success the fragment replaces
        // itself with a new instance so the projects are fetched again.
        if(requestCode ==101 && resultCode == Activity.RESULT_OK){
            ((MainActivity) getActivity()).cambiarFragmento(new FragmentoProyectosTrabajadores());
        }

    }

    /**
     * The error flag is written in doInBackground and read in onPostExecute, and AsyncTask runs
     * those two in that order.
     */
    private class Hilo extends AsyncTask<Integer, Integer, Integer> {
        boolean error = false;

        @Override
        protected Integer doInBackground(Integer... params) {

            try {
                // On any exception listaProyectos keeps the empty list created in onCreateView.
                listaProyectos = Manejador.getProyectos(idusuario);
            } catch (Exception e) {
                error = true;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            if (error){
                Toast.makeText(layout.getContext(), "Error al obtener los datos", Toast.LENGTH_LONG).show();
            }else{
                //Adaptador de la clase. Muestra el listview.
                AdaptadorProyectosTrabajadores adapter = new AdaptadorProyectosTrabajadores(layout.getContext(), R.layout.fila_proyectos, listaProyectos);
                lvProyecto.setAdapter(adapter);

                // The listener is installed only after a successful load, so taps never reach the
                // list before it is filled.
                lvProyecto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Estado 0 and estado 1 both lead to the same prompt. Any other value, for
                        // example 2, shows the "not active" toast instead.
                        if(listaProyectos.get(i).getEstado() == 0){
                            sacarDialogoAuditoria(i,"¿Iniciar control de trabajadores?");
                        }else if(listaProyectos.get(i).getEstado() == 1){
                            sacarDialogoAuditoria(i,"¿Iniciar control de trabajadores?");
                        }else{
                            Toast.makeText(layout.getContext(), "Este proyecto no está activo", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            // Runs after either branch, so the progress dialog closes whether or not the load
            // failed.
            dialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate and is shown on the main thread before the background
            // work begins.
            dialog = ProgressDialog.show(layout.getContext(), "", "Cargando datos...", true);


        }
    }

}
