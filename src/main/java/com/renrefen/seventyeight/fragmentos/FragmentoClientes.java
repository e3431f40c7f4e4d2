/*
 * Shows the client list. onCreateView inflates the view and starts Hilo. Hilo's onPreExecute shows
 * a blocking progress dialog and resets lista. doInBackground fetches clients from
 * Manejador.getClientes and then downloads each client's picture through ponImagen. onPostExecute
 * runs on the main thread and either shows an error Toast or binds the list to an
 * AdaptadorClientes, then always closes the dialog. The fragment and the task share the layout,
 * dialog and lista fields.
 */
package com.renrefen.seventyeight.fragmentos;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.renrefen.seventyeight.R;
import com.renrefen.seventyeight.adaptadores.AdaptadorClientes;
import com.renrefen.seventyeight.entidades.Cliente;
import com.renrefen.seventyeight.manejadores.Manejador;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class FragmentoClientes extends Fragment
{
    private View layout;
    private ProgressDialog dialog;
    private ArrayList<Cliente> lista;
    private ListView lvLista;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        layout = inflater.inflate(R.layout.layout_fragmento_clientes, container, false);
        lista = new ArrayList<>();
        lvLista = (ListView) layout.findViewById(R.id.lvClientes);

        // A new load starts every time the view is created, so the ListView stays empty until
        // onPostExecute sets the adapter.
        new Hilo().execute();

        return layout;
    }

    /**
     * Sets each client's image from its URL, falling back to R.drawable.circle when the URL is
     * null, empty, can't be fetched, or decodes to null. Opens network connections, so it must run
     * off the main thread, as Hilo does.
     */
    public void ponImagen()
    {
        for (int i = 0; i < lista.size(); i++)
        {
            // Images are fetched one after another, one connection per client, so load time grows
            // with the number of clients.
            String urlString = lista.get(i).getImagenUrl();
            Bitmap bm = null;
            if(urlString != null && !urlString.equals(""))
            {
                try
                {
                    URL imageUrl = new URL(urlString);
                    HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                    conn.connect();
                    InputStream in = conn.getInputStream();
                    bm = BitmapFactory.decodeStream(in);
                    in.close();
                    conn.disconnect();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (bm == null)
            {
                bm = BitmapFactory.decodeResource(layout.getResources(),
                                                  R.drawable.circle);
            }

            // After the fallback, every client gets either the downloaded bitmap or the circle
            // drawable.
            lista.get(i).setImagen(bm);
        }
    }

    private class Hilo extends AsyncTask<Integer, Integer, Integer>
    {
        /**
         * Written on the background thread and read in onPostExecute. AsyncTask makes writes done
         * in doInBackground visible to onPostExecute.
         */
        boolean error = false;

        @Override
        protected Integer doInBackground(Integer... params)
        {
            try
            {
                // If getClientes throws, ponImagen is skipped and lista stays the empty list from
                // onPreExecute. An unchecked exception thrown inside ponImagen also sets error,
                // even though lista is already filled.
                lista = Manejador.getClientes();
                ponImagen();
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
                AdaptadorClientes adapter = new AdaptadorClientes(layout.getContext(), R.layout.fila_clientes, lista);
                lvLista.setAdapter(adapter);
            }

            // The dialog is dismissed on both branches. It was created in onPreExecute, which
            // always runs before doInBackground.
            dialog.dismiss();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            dialog = ProgressDialog.show(layout.getContext(), "", "Cargando datos...", true);
            // Runs on the main thread before the background work, so an earlier result is
            // discarded.
            lista = new ArrayList<>();
        }
    }
}
