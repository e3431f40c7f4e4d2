/*
 * Lists the user's projects for mileage entry and offers a button that sends the user's mileage to
 * the server. onCreateView reuses the tickets layout, relabels its send button, and, when
 * MainActivity supplies a non-empty user id, starts Hilo to load projects through
 * Manejador.getProyectosTickets. Choosing a project with estado 0 or 1 and confirming opens
 * ActivityKilometraje with request code 101; a RESULT_OK return replaces this fragment with a
 * fresh one, which loads again. The button runs Hilo2, which calls Manejador.validarKilometraje
 * and reports one of three outcomes. The two tasks keep separate progress dialogs, dialog and
 * dialog2, so each closes only its own.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.renrefen.seventyeight.ActivityKilometraje;
import com.renrefen.seventyeight.MainActivity;
import com.renrefen.seventyeight.R;
import com.renrefen.seventyeight.adaptadores.AdaptadorProyectosTrabajadores;
import com.renrefen.seventyeight.entidades.Proyecto;
import com.renrefen.seventyeight.manejadores.Manejador;

import java.util.ArrayList;

public class FragmentoProyectosKilometraje extends Fragment {

    private View layout;
    private ListView lvProyecto;
    /**
     * Empty until Hilo succeeds; clicked row positions index straight into it, so it must be the
     * list the adapter holds.
     */
    private ArrayList<Proyecto> listaProyectos;
    private ProgressDialog dialog;
    /**
     * Progress dialog owned by Hilo2, kept apart from dialog so a send and a load each dismiss
     * only their own.
     */
    private ProgressDialog dialog2;
    private String idusuario;
    private Button btnEnviarKilometraje;


    public FragmentoProyectosKilometraje() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The tickets layout is reused, which is why the button below is looked up by its tickets
        // id and given mileage text.
        layout = inflater.inflate(R.layout.layout_fragmento_proyectos_tickets, container, false);
        listaProyectos = new ArrayList<>();

        // Assumes the host is MainActivity, otherwise the cast throws ClassCastException;
        // getIdusuario must not return null, since equals is called on the result next.
        idusuario = ((MainActivity)getActivity()).getIdusuario();

        lvProyecto = (ListView) layout.findViewById(R.id.lvProyectos);
        // An empty id skips the load, leaving the list without adapter or click listener; the
        // button below is wired either way, so Hilo2 still runs with the empty id if pressed.
        if (idusuario.equals(""))
            Toast.makeText(layout.getContext(), "No se ha podido identificar el usuario", Toast.LENGTH_LONG).show();
        else
            new Hilo().execute();

        btnEnviarKilometraje = (Button)layout.findViewById(R.id.btnEnviarTicketsProyectos);
        btnEnviarKilometraje.setText("ENVIAR KILOMETRAJE");

        btnEnviarKilometraje.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new task on every click, since an AsyncTask instance can be executed only
                // once.
                new Hilo2().execute();
            }
        });

        return layout;
    }

    /**
     * position is final so the Si listener can read listaProyectos when pressed; the project must
     * still sit at that index at that moment.
     */
    private void sacarDialogoAuditoria(final int position, String titulo) {

        final AlertDialog.Builder builder1 = new AlertDialog.Builder(layout.getContext());
        builder1.setMessage(titulo);
        builder1.setCancelable(true);
        builder1.setPositiveButton(
                "Si",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent i = new Intent(layout.getContext(), ActivityKilometraje.class);
                        // ""+ turns the project id into a String, so ActivityKilometraje must
                        // read both ids as String extras.
                        i.putExtra("idproyecto", ""+ listaProyectos.get(position).getId());
                        i.putExtra("idusuario", idusuario);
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

    private class Hilo2 extends AsyncTask<Integer,Integer,Integer> {

        /**
         * Set only in the catch block, marking that validarKilometraje threw.
         */
        boolean error = false;
        /**
         * Holds validarKilometraje's return value, with -1 treated as not sent: a returned 7 gives
         * the success toast, a returned -1 the failure toast.
         */
        int id = -1;

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                id = Manejador.validarKilometraje(idusuario);

            } catch (Exception e) {
                error = true;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            // Error is checked first because an exception leaves id at -1, which would otherwise
            // show the not-sent message instead of the error one.
            if (error){
                Toast.makeText(layout.getContext(),"Error enviando datos",Toast.LENGTH_LONG).show();
            }
            else if (id == -1){
                Toast.makeText(layout.getContext(),"No se han podido enviar los tickets",Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(layout.getContext(),"Kilometraje enviado correctamente",Toast.LENGTH_LONG).show();
            }

            // Dismissed after every outcome, so the dialog from onPreExecute never stays open.
            dialog2.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // id is -1 before the background call, so only a value actually returned by
            // validarKilometraje can lead to the success toast.
            id = -1;
            dialog2 = ProgressDialog.show(layout.getContext(), "","Obteniendo datos...", true);
        }
    }

    /**
     * Loads the projects off the UI thread. On failure listaProyectos keeps the empty list from
     * onCreateView.
     */
    private class Hilo extends AsyncTask<Integer,Integer,Integer> {

        /**
         * Set only in the catch block; onPostExecute uses it to choose between the error toast and
         * binding the list.
         */
        boolean error = false;

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                // Uses the same project query as the tickets fragment.
                listaProyectos = Manejador.getProyectosTickets(idusuario);

            } catch (Exception e) {
                error = true;
                e.printStackTrace();
            }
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
                        if (listaProyectos.get(position).getEstado() == 0){
                            sacarDialogoAuditoria(position, "¿Abrir Kilometraje?");
                        }
                        else if (listaProyectos.get(position).getEstado() == 1){
                            sacarDialogoAuditoria(position, "¿Abrir Kilometraje?");
                        } else {
                            Toast.makeText(layout.getContext(), "Este proyecto no está activo", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
            // Runs after both branches, so the loading dialog closes on success and on error
            // alike.
            dialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so dialog is set before onPostExecute
            // dismisses it.
            dialog = ProgressDialog.show(layout.getContext(), "","Cargando datos...", true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Log.d("activityresult", requestCode +" "+resultCode);

        // Any other request code, or a result such as RESULT_CANCELED, keeps the current list.
        if (requestCode == 101){
            // A fresh instance goes to cambiarFragmento, and once shown it reloads the list.
            if (resultCode == Activity.RESULT_OK){
                ((MainActivity)getActivity()).cambiarFragmento(new FragmentoProyectosKilometraje());
            }
        }
    }

}
