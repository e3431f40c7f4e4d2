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

import com.renrefen.seventyeight.adaptadores.AdaptadorTickets;
import com.renrefen.seventyeight.entidades.TicketLista;
import com.renrefen.seventyeight.manejadores.Manejador;

import java.util.ArrayList;

/**
 * Lists the user's tickets of one project. The button opens ActivityNuevoTicket and a row opens
 * ActivityEditarTicket. Neither sets a result, so the list is loaded in onResume and is current
 * every time the user comes back.
 */
public class ActivityTickets extends AppCompatActivity {

    private ListView lvTickets;
    private Button btnNuevoTicket;
    private ArrayList<TicketLista> listaTickets;
    private String idProyecto, idUsuario;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tickets);

        // FragmentoProyectosTickets puts both ids as Strings.
        idProyecto = getIntent().getExtras().getString("idproyecto");
        idUsuario = getIntent().getExtras().getString("idusuario");
        listaTickets = new ArrayList<>();

        lvTickets = (ListView) findViewById(R.id.lvTickets);
        btnNuevoTicket = (Button) findViewById(R.id.btnNuevoTicket);

        btnNuevoTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ActivityTickets.this, ActivityNuevoTicket.class);
                i.putExtra("idproyecto", idProyecto);
                i.putExtra("idusuario", idUsuario);
                startActivity(i);
            }
        });

        // listaTickets is the list the adapter shows, so a row position maps straight to its
        // ticket.
        lvTickets.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(ActivityTickets.this, ActivityEditarTicket.class);
                i.putExtra("idusuario", idUsuario);
                i.putExtra("idproyecto", idProyecto);
                i.putExtra("idticket", listaTickets.get(position).getId());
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
     * Loads the tickets off the UI thread. On failure the list shown so far stays.
     */
    private class Hilo extends AsyncTask<Integer, Integer, Integer> {

        boolean error = false;
        private ArrayList<TicketLista> lista;

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                lista = Manejador.getTickets(idProyecto, idUsuario);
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
                Toast.makeText(ActivityTickets.this, "Error al obtener los datos", Toast.LENGTH_LONG).show();
            } else {
                listaTickets = lista;
                AdaptadorTickets adapter = new AdaptadorTickets(ActivityTickets.this, R.layout.fila_tickets, listaTickets);
                lvTickets.setAdapter(adapter);
            }
            dialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(ActivityTickets.this, "", "Cargando datos...", true);
        }
    }
}
