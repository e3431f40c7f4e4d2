/*
 * Lists the signed-in user's projects and, after confirmation, opens ActivityWeeklyReport for the
 * chosen project. onCreateView takes the user id from MainActivity and, when it is present, runs
 * Hilo. Hilo loads the projects in the background through Manejador.getProyectos and then binds
 * them with AdaptadorProyectosTrabajadores. A click on an active row asks for confirmation before
 * the activity is launched with request code 101. A RESULT_OK reply swaps in a new instance of
 * this fragment, which refetches the projects.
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

import com.renrefen.seventyeight.ActivityWeeklyReport;
import com.renrefen.seventyeight.MainActivity;
import com.renrefen.seventyeight.R;
import com.renrefen.seventyeight.adaptadores.AdaptadorProyectosTrabajadores;
import com.renrefen.seventyeight.entidades.Proyecto;
import com.renrefen.seventyeight.manejadores.Manejador;

import java.util.ArrayList;

public class FragmentoProyectosWeeklyReport extends Fragment {

    private View layout;
    /**
     * Filled by Hilo's background call. The click handlers read this list by row position.
     */
    private ArrayList<Proyecto> listaProyectos;
    private ListView lvProyecto;
    private String idusuario;
    /**
     * Kept as a field so onPostExecute can dismiss the dialog that onPreExecute opened.
     */
    private ProgressDialog dialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.layout_fragmento_proyectos, container, false);
        listaProyectos = new ArrayList<>();
        // Casting assumes MainActivity hosts this fragment; otherwise a ClassCastException is
        // thrown.
        idusuario = ((MainActivity) getActivity()).getIdusuario();

        lvProyecto = (ListView) layout.findViewById(R.id.lvProyectos);

        // An empty user id skips the load entirely and leaves the list without an adapter.
        if (idusuario.equals("")) {
            Toast.makeText(layout.getContext(), "No se ha podido identificar el usuario", Toast.LENGTH_LONG).show();
        } else {
            new Hilo().execute();
        }

        return layout;
    }

    /**
     * Shows a cancelable yes/no dialog with the given message. Only "Si" launches
     * ActivityWeeklyReport, carrying the project id under "idproyecto".
     */
    private void sacarDialogoAuditoria(final int position, String titulo){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(layout.getContext());
        builder1.setMessage(titulo);
        builder1.setCancelable(true);

        builder1.setPositiveButton(
                "Si",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(layout.getContext(), ActivityWeeklyReport.class);
                        // position refers to listaProyectos, which is the list the adapter
                        // displays, so index and row agree.
                        intent.putExtra("idproyecto",listaProyectos.get(position).getId());
                        // Request code 101 is what onActivityResult tests for before it reloads
                        // the fragment.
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
        // 101 matches the request code sent in sacarDialogoAuditoria. A fresh instance replaces
        // this fragment so the list reloads.
        if(requestCode ==101 && resultCode == Activity.RESULT_OK){
            ((MainActivity) getActivity()).cambiarFragmento(new FragmentoProyectosWeeklyReport());
        }

    }

    /**
     * The error field carries the failure from the worker thread to onPostExecute, which always
     * runs after doInBackground finishes.
     */
    private class Hilo extends AsyncTask<Integer, Integer, Integer> {
        boolean error = false;

        @Override
        protected Integer doInBackground(Integer... params) {

            try {
                // If getProyectos throws, listaProyectos keeps the empty list from onCreateView.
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
                AdaptadorProyectosTrabajadores adapter = new AdaptadorProyectosTrabajadores(layout.getContext(), R.layout.fila_proyectos, listaProyectos);
                lvProyecto.setAdapter(adapter);

                // The click handler is set only on success, after the adapter has the fetched
                // list.
                lvProyecto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Rows with estado 0 or 1 both open the weekly report prompt. Every other
                        // estado only shows a toast saying the project is not active.
                        if(listaProyectos.get(i).getEstado() == 0){
                            sacarDialogoAuditoria(i,"¿Abrir Weekly report?");
                        }else if(listaProyectos.get(i).getEstado() == 1){
                            sacarDialogoAuditoria(i,"¿Abrir Weekly report?");
                        }else{
                            Toast.makeText(layout.getContext(), "Este proyecto no está activo", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            // Closes the progress dialog on both the error and the success path.
            dialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Opened before doInBackground starts, so the loading indicator is visible for the
            // whole fetch.
            dialog = ProgressDialog.show(layout.getContext(), "", "Cargando datos...", true);


        }
    }

}
