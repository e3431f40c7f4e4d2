/*
 * Loads subcontractor entries and shows them in a ListView through AdaptadorClientes, each with a
 * downloaded picture or a fallback drawable. Hilo resets the list and shows a progress dialog on
 * the main thread. It then fetches the entries and runs ponImagen in the background, which
 * attaches a Bitmap to each entry in turn. onPostExecute either binds the adapter or shows an
 * error toast, and then closes the dialog.
 */
package com.renrefen.seventyeight.fragmentos;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

public class FragmentoSubcontratas extends Fragment {

    private View layout;
    /**
     * Replaced by Hilo with the fetched entries; ponImagen then adds images to those same objects
     * in place.
     */
    private ArrayList<Cliente> lista;
    private ListView lvLista;
    private ProgressDialog dialog;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.layout_fragmento_clientes, container, false);
        lista = new ArrayList<>();
        lvLista = (ListView) layout.findViewById(R.id.lvClientes);

        new Hilo().execute();


        return layout;
    }

    /**
     * Opens network connections, so it has to run off the main thread; Hilo calls it from
     * doInBackground. Each entry gets the circle drawable when its URL is null or empty, when the
     * image can't be fetched (an IOException), or when decodeStream returns null.
     */
    public void ponImagen(){
        Bitmap bm;
        // Images are downloaded one after another, so the total wait grows with the number of
        // entries.
        for (int i = 0; i<lista.size(); i++){
            String urlString = lista.get(i).getImagenUrl();
            // Reset on each pass so that a failed download never reuses the previous entry's
            // bitmap.
            bm = null;
            if(urlString != null && !urlString.equals("")){
                try {
                    URL imageUrl = new URL(urlString);
                    HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                    conn.connect();
                    InputStream in = conn.getInputStream();
                    bm = BitmapFactory.decodeStream(in);
                    in.close();
                    conn.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if(bm == null){
                // Falls back to the bundled circle drawable for empty URLs, I/O failures and
                // undecodable data alike.
                bm = BitmapFactory.decodeResource(layout.getResources(), R.drawable.circle);
            }
            lista.get(i).setImagen(bm);
        }


    }


    private class Hilo extends AsyncTask<Integer, Integer, Integer> {
        boolean error = false;

        @Override
        protected Integer doInBackground(Integer... params) {

            try {
                // Any exception from the fetch or from ponImagen sets error, and the adapter is
                // then not bound.
                lista = Manejador.getSubcontratas();
                // Runs before onPostExecute, so the adapter receives entries that already carry
                // their images.
                ponImagen();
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
                AdaptadorClientes adapter = new AdaptadorClientes(layout.getContext(), R.layout.fila_clientes, lista);
                lvLista.setAdapter(adapter);


            }

            // Runs after either branch, so the progress dialog closes on failure too.
            dialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(layout.getContext(), "", "Cargando datos...", true);
            // Clears the list on the main thread before the background fetch replaces it.
            lista = new ArrayList<>();

        }
    }



}
