package com.renrefen.seventyeight;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.renrefen.seventyeight.adaptadores.AdaptadorKilometraje;
import com.renrefen.seventyeight.entidades.KilometrajeLista;
import com.renrefen.seventyeight.manejadores.Manejador;

import java.util.ArrayList;

/**
 * Lists the user's mileage entries of one project. The button opens ActivityNuevoKilometraje and a
 * row opens ActivityEditarKilometraje. Neither sets a result, so the list is loaded in onResume
 * and is current every time the user comes back.
 */
public class ActivityKilometraje extends AppCompatActivity {

    private ListView lvKilometraje;
    private Button btnNuevoKilometraje;
    private ArrayList<KilometrajeLista> listaKilometrajes;
    private String idProyecto, idUsuario;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kilometraje);

        // FragmentoProyectosKilometraje puts both ids as Strings.
        idProyecto = getIntent().getExtras().getString("idproyecto");
        idUsuario = getIntent().getExtras().getString("idusuario");
        listaKilometrajes = new ArrayList<>();

        lvKilometraje = (ListView) findViewById(R.id.lvKilometraje);
        btnNuevoKilometraje = (Button) findViewById(R.id.btnNuevoKilometraje);

        btnNuevoKilometraje.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ActivityKilometraje.this, ActivityNuevoKilometraje.class);
                i.putExtra("idproyecto", idProyecto);
                i.putExtra("idusuario", idUsuario);
                startActivity(i);
            }
        });

        // listaKilometrajes is the list the adapter shows, so a row position maps straight to its
        // entry. The edit screen reads only idkilometraje.
        lvKilometraje.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(ActivityKilometraje.this, ActivityEditarKilometraje.class);
                i.putExtra("idkilometraje", listaKilometrajes.get(position).getId());
                startActivity(i);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and again after the new or edit screen closes.
        new Hilo().execute();
    }

    /**
     * Loads the mileage entries off the UI thread. On failure the list shown so far stays.
     */
    private class Hilo extends AsyncTask<Integer, Integer, Integer> {

        boolean error = false;
        private ArrayList<KilometrajeLista> lista;

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                lista = Manejador.getKilometrajes(idProyecto, idUsuario);
            } catch (Exception e) {
                error = true;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            if (error || lista == null) {
                Toast.makeText(ActivityKilometraje.this, "Error al obtener los datos", Toast.LENGTH_LONG).show();
            } else {
                listaKilometrajes = lista;
                AdaptadorKilometraje adapter = new AdaptadorKilometraje(ActivityKilometraje.this, R.layout.fila_kilometraje, listaKilometrajes);
                lvKilometraje.setAdapter(adapter);
            }
            dialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(ActivityKilometraje.this, "", "Cargando datos...", true);
        }
    }
}
