/*
 * Edits one project's report through two background tasks that share the activity's fields.
 * onCreate reads the int id, wires the button to Hilo2 and starts Hilo, which fetches the report
 * and copies its eight text values into the form. Hilo2 builds a fresh Informe from the form on
 * the UI thread and passes it to Manejador.enviarInforme. Both tasks assign the same dialog field
 * and dismiss it in onPostExecute, and Hilo2 reads the informe that Hilo stored so it can carry
 * over estado.
 */
package com.renrefen.seventyeight;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.renrefen.seventyeight.entidades.Informe;
import com.renrefen.seventyeight.manejadores.Manejador;

/**
 * Loads the report of one project into a form and sends the edited text. On a successful send it
 * returns RESULT_OK, which makes FragmentoProyectosInforme reload.
 */
public class ActivityInforme extends AppCompatActivity {

    /**
     * Eight form fields, one per text property of Informe; Hilo writes them and Hilo2 reads them
     * back in the same order.
     */
    private EditText etAntecedentes, etEntregaCliente, etEntrega, etPuntosCriticos;
    private EditText etDesarrolloObra, etFecha, etControlEconomico, etAsistentes;
    private Button btnEnviar;
    /**
     * Project key read once in onCreate and used by both the load and the send.
     */
    private int idProyecto;
    /**
     * Report as last loaded by Hilo; it stays null if the load failed or has not finished, and
     * then Hilo2 sends without setting estado.
     */
    private Informe informe;
    /**
     * Shared progress dialog: each task replaces it in onPreExecute and dismisses it in
     * onPostExecute, so the task that started last owns it.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_informe);

        // FragmentoProyectosInforme puts the id as an int, not as a String.
        idProyecto = getIntent().getExtras().getInt("idproyecto");

        etAntecedentes = (EditText) findViewById(R.id.etInformeAntecedentes);
        etEntregaCliente = (EditText) findViewById(R.id.etInformeEntregaCliente);
        etEntrega = (EditText) findViewById(R.id.etInformeEntrega);
        etPuntosCriticos = (EditText) findViewById(R.id.etInformePuntosCriticos);
        etDesarrolloObra = (EditText) findViewById(R.id.etInformeDesarrolloObra);
        etFecha = (EditText) findViewById(R.id.etInformeFecha);
        etControlEconomico = (EditText) findViewById(R.id.etInformeControlEconomico);
        etAsistentes = (EditText) findViewById(R.id.etInformeAsistentes);

        btnEnviar = (Button) findViewById(R.id.btnInformeEnviar);
        // Every tap starts a new Hilo2; its dialog is shown with the four-argument
        // ProgressDialog.show, which is not cancelable, so it covers the form while sending.
        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Hilo2().execute();
            }
        });

        // The load starts once the views are bound, since its onPostExecute writes into them.
        new Hilo().execute();
    }

    /**
     * Loads the report and fills the form. On failure the form stays empty.
     */
    private class Hilo extends AsyncTask<Integer, Integer, Integer> {

        /**
         * Set only when getInforme throws; onPostExecute also treats a null result without an
         * exception as a failure.
         */
        boolean error = false;

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                // Assigned on the background thread, then read on the UI thread in onPostExecute
                // and later in Hilo2.onPreExecute.
                informe = Manejador.getInforme(idProyecto);
            } catch (Exception e) {
                error = true;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            if (error || informe == null) {
                Toast.makeText(ActivityInforme.this, "Error al obtener los datos", Toast.LENGTH_LONG).show();
            } else {
                // setText(null) leaves a field empty.
                etAntecedentes.setText(informe.getAntecedentes());
                etEntregaCliente.setText(informe.getEntregaCliente());
                etEntrega.setText(informe.getEntrega());
                etPuntosCriticos.setText(informe.getPuntosCriticos());
                etDesarrolloObra.setText(informe.getDesarrolloObra());
                etFecha.setText(informe.getFecha());
                etControlEconomico.setText(informe.getControlEconomico());
                etAsistentes.setText(informe.getAsistentes());
            }
            // Dismissed on both paths, after the Toast or after the fields are filled.
            dialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(ActivityInforme.this, "", "Cargando datos...", true);
        }
    }

    /**
     * Sends the report built from the form. 1 means sent; -1 or an exception is a failure, and the
     * screen stays open with the typed text.
     */
    private class Hilo2 extends AsyncTask<Integer, Integer, Integer> {

        boolean error = false;
        /**
         * Starts at -1, so if enviarInforme throws before assigning, the send counts as failed;
         * any returned value other than -1, not only 1, counts as sent.
         */
        private int r = -1;
        /**
         * Built in onPreExecute on the UI thread and only read by doInBackground.
         */
        private Informe nuevo;

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                r = Manejador.enviarInforme(idProyecto, nuevo);
            } catch (Exception e) {
                error = true;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            dialog.dismiss();
            if (error || r == -1) {
                Toast.makeText(ActivityInforme.this, "Error enviando datos", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ActivityInforme.this, "Datos enviados con éxito", Toast.LENGTH_LONG).show();
                // The result is set only on success; on failure the activity stays open and sets
                // none.
                setResult(RESULT_OK);
                finish();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(ActivityInforme.this, "", "Enviando datos...", true);
            // The views are read here, on the UI thread. estado is not on the form, so the loaded
            // one is kept.
            nuevo = new Informe();
            nuevo.setAntecedentes(etAntecedentes.getText().toString());
            nuevo.setEntregaCliente(etEntregaCliente.getText().toString());
            nuevo.setEntrega(etEntrega.getText().toString());
            nuevo.setPuntosCriticos(etPuntosCriticos.getText().toString());
            nuevo.setDesarrolloObra(etDesarrolloObra.getText().toString());
            nuevo.setFecha(etFecha.getText().toString());
            nuevo.setControlEconomico(etControlEconomico.getText().toString());
            nuevo.setAsistentes(etAsistentes.getText().toString());
            if (informe != null) {
                nuevo.setEstado(informe.isEstado());
            }
        }
    }
}
