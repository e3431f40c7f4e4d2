/*
 * Lists the current user's projects and starts audits from them. onCreateView reads the user id
 * from the hosting MainActivity and starts Hilo only when that id is non-empty. Hilo fetches the
 * projects; on success it binds them and installs a click handler that branches on each project's
 * estado. It opens a three-way dialog (audit, pre-audit or no), a Si/No review dialog, or a Toast
 * saying audits are done. A confirmed choice starts ActivityPreguntas with request code 101. A
 * RESULT_OK return makes MainActivity swap in a fresh FragmentoProyectos, which reloads the list.
 */
package com.renrefen.seventyeight.fragmentos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.renrefen.seventyeight.ActivityPreguntas;
import com.renrefen.seventyeight.MainActivity;
import com.renrefen.seventyeight.R;
import com.renrefen.seventyeight.adaptadores.AdaptadorProyectos;
import com.renrefen.seventyeight.entidades.Proyecto;
import com.renrefen.seventyeight.manejadores.Manejador;

import java.util.ArrayList;

public class FragmentoProyectos extends Fragment
{

    private View layout;
    private ProgressDialog dialog;
    private String idusuario;

    private ArrayList<Proyecto> listaProyectos;
    private ListView lvProyecto;

    /**
     * Android recreates fragments through a public no-argument constructor, so this must stay.
     */
    public FragmentoProyectos()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        layout = inflater.inflate(R.layout.layout_fragmento_proyectos, container, false);

        listaProyectos = new ArrayList<>();
        // The fragment must be hosted by MainActivity, or this cast fails. getIdusuario must not
        // return null, because equals is called on the result next.
        idusuario = ((MainActivity) getActivity()).getIdusuario();
        lvProyecto = (ListView) layout.findViewById(R.id.lvProyectos);

        // With an empty id no task runs and no progress dialog appears, so the list stays empty.
        if (idusuario.equals(""))
        {
            Toast.makeText(layout.getContext(), "No se ha podido identificar el usuario", Toast.LENGTH_LONG).show();
        } else
        {
            new Hilo().execute();
        }

        return layout;
    }

    /**
     * Used for projects with estado 1. Its positive button opens the question screen with only the
     * project as an extra.
     */
    private void sacarDialogoAuditoria(final int position, final String titulo){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(layout.getContext());
        builder1.setMessage(titulo);
        builder1.setCancelable(true);

        builder1.setPositiveButton(
                "Si",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Unlike sacarDialogoAuditoria2, this adds no preauditoria extra.
                        Intent intent = new Intent(layout.getContext(), ActivityPreguntas.class);
                        // position indexes the list as it is when the button is pressed.
                        intent.putExtra("proyecto", listaProyectos.get(position));
                        // Code 101 is the value onActivityResult checks. Calling
                        // startActivityForResult on the fragment routes the result back to this
                        // fragment.
                        startActivityForResult(intent, 101);
                    }
                });

        builder1.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Closes the dialog without starting anything. Because the dialog is
                        // cancelable, back or an outside tap does the same.
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Used for projects with estado 0. Auditoría sends preauditoria=false, Pre-Auditoría sends
     * true, and No closes the dialog.
     */
    private void sacarDialogoAuditoria2(final int position, final String titulo){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(layout.getContext());
        builder1.setMessage(titulo);
        builder1.setCancelable(true);

        builder1.setPositiveButton(
                "Auditoría",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(layout.getContext(), ActivityPreguntas.class);
                        intent.putExtra("proyecto", listaProyectos.get(position));
                        intent.putExtra("preauditoria", false);
                        startActivityForResult(intent, 101);
                    }
                });

        builder1.setNeutralButton(
                "Pre-Auditoría",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(layout.getContext(), ActivityPreguntas.class);
                        intent.putExtra("proyecto", listaProyectos.get(position));
                        intent.putExtra("preauditoria", true);
                        startActivityForResult(intent, 101);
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
        Log.d("activityresult", requestCode + " " + resultCode);
        // Only a successful return from a 101 request reloads the list. A cancelled return leaves
        // the current list as it is. The new instance runs onCreateView and Hilo again, so updated
        // estado values are fetched.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK){
            ((MainActivity) getActivity()).cambiarFragmento(new FragmentoProyectos());
        }
    }

    private class Hilo extends AsyncTask<Integer, Integer, Integer>
    {

        /**
         * Set only when getProyectos throws. It decides between the error Toast and binding the
         * list.
         */
        boolean error = false;

        @Override
        protected Integer doInBackground(Integer... params)
        {
            try
            {
                // On failure this assignment never happens, so listaProyectos stays the empty
                // list from onCreateView.
                listaProyectos = Manejador.getProyectos(idusuario);
            } catch (Exception e)
            {
                error = true;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer integer)
        {
            super.onPostExecute(integer);
            if (error)
            {
                Toast.makeText(layout.getContext(), "Error al obtener los datos", Toast.LENGTH_LONG).show();
            } else
            {
                AdaptadorProyectos adapter = new AdaptadorProyectos(layout.getContext(), R.layout.fila_proyectos, listaProyectos);
                lvProyecto.setAdapter(adapter);
                // The click handler is attached only on success, so after an error, taps on rows
                // do nothing.
                lvProyecto.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
                    {
                        // Estado 0: sin auditar, 1: pendiente de revisión, otro: completado
                        if (listaProyectos.get(position).getEstado() == 0){

                            // This is the only case that offers a choice between a full audit and
                            // a pre-audit.
                            sacarDialogoAuditoria2(position, "¿Iniciar auditoría/pre-auditoría?");

                        }else if (listaProyectos.get(position).getEstado() == 1){

                            sacarDialogoAuditoria(position, "¿Realizar revisión?");

                        } else {

                            // Any value other than 0 or 1, for example 2, only shows this Toast
                            // and opens nothing.
                            Toast.makeText(layout.getContext(), "Las auditorías para este proyecto ya están completadas", Toast.LENGTH_LONG).show();

                        }
                    }
                });
            }

            // Dismissed on both branches. The dialog always exists here, because onPreExecute runs
            // before doInBackground.
            dialog.dismiss();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Unlike the client screens, the list is not reset here. It was already emptied in
            // onCreateView.
            dialog = ProgressDialog.show(layout.getContext(), "", "Cargando datos...", true);
        }
    }
}
