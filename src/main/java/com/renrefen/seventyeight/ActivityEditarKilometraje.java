/*
 * Lets the user view, edit or delete one mileage record, identified by the "idkilometraje" intent
 * extra. Three AsyncTasks do the work: Hilo2 loads the record when the screen opens, Hilo saves
 * the edited date, notes and kilometres, and Hilo3 deletes the record. Each task calls a static
 * Manejador method on a background thread. Each one also shows the shared progress dialog in
 * onPreExecute and dismisses it in onPostExecute. Saving and deleting always close the activity
 * afterwards, and a failed load closes it as well.
 */
package com.renrefen.seventyeight;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renrefen.seventyeight.entidades.KilometrajeLista;
import com.renrefen.seventyeight.manejadores.Manejador;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ActivityEditarKilometraje extends AppCompatActivity {

    private TextView tvFecha;
    /**
     * One pattern is used for both the default date and the picker result, so the date text always
     * has a two-digit day and month and a four-digit year, separated by slashes.
     */
    private SimpleDateFormat df;
    private EditText etObservaciones;
    private EditText etKilometros;
    private Button btnAceptar;
    private Button btnEliminar;
    /**
     * Read once in onCreate; all three tasks use it to address the same record on the server side.
     */
    private String idKilometraje;
    /**
     * Written by Hilo2 on its background thread and read only afterwards in onPostExecute on the
     * UI thread.
     */
    private KilometrajeLista miKilometraje;
    /**
     * Shared by all three tasks: each onPreExecute replaces it with a new dialog and each
     * onPostExecute dismisses whichever dialog is current.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editar_kilometraje);

        tvFecha = (TextView) findViewById(R.id.tvKilometrajeFecha);
        etKilometros = (EditText) findViewById(R.id.etKilometrajeKilometros);
        idKilometraje = getIntent().getExtras().getString("idkilometraje");

        etObservaciones = (EditText) findViewById(R.id.etKilometrajeDescripcion);
        //DAR FORMATO A LA FECHA Y PONERLA POR DEFECTO ANTES DE ENVIAR
        df = new SimpleDateFormat("dd/MM/yyyy");
        // Today's date is only a placeholder until Hilo2 finishes and writes the stored date over
        // it.
        Date date = new Date();
        String currentDate = df.format(date);
        tvFecha.setText(currentDate);

        tvFecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sacarDialogoFecha();
            }
        });

        btnAceptar = (Button) findViewById(R.id.btnKilometrajeAceptar);
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviarKilometraje();
            }
        });

        btnEliminar = (Button) findViewById(R.id.btnKilometrajeEliminar);
        btnEliminar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                borrarKilometraje();
            }
        });

        // Started after the listeners are set, so the buttons already work while the record is
        // still loading.
        new Hilo2().execute();
    }

    private void enviarKilometraje() {
        // Both the date and the kilometres must be non-empty. The kilometre text must also parse
        // as a double, so "12.5" is accepted and "12,5" shows the number toast. The parsed value
        // is discarded, and Hilo sends the raw text.
        if (!tvFecha.getText().toString().equals("") && !etKilometros.getText().toString().equals("")) {
            try {
                Double.parseDouble(etKilometros.getText().toString());
                new Hilo().execute();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "El campo total solo puede ser un número", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "Por favor, rellene todos los campos", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Deletes at once, with no confirmation step.
     */
    private void borrarKilometraje(){
        new Hilo3().execute();
    }

    private void sacarDialogoFecha(){
        // The picker opens on today's date, not on the date currently shown in tvFecha.
        final Calendar myCalendar = Calendar.getInstance();

        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // monthOfYear is zero-based just like Calendar.MONTH, so it is stored without
                // adjustment before formatting.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                String currentDate = df.format(myCalendar.getTime());
                tvFecha.setText(currentDate);
            }

        };

        new DatePickerDialog(ActivityEditarKilometraje.this, date, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).show();
    }


    /************************************************************************************
     * CLASE HILO PARA COGER LOS DATOS DEL KILOMETRAJE
     *************************************************************************************/
    private class Hilo2 extends AsyncTask<Integer, Integer, Integer> {

        /**
         * Set on the background thread when Manejador throws; onPostExecute reads it later to pick
         * the outcome.
         */
        boolean error = false;

        @Override
        protected Integer doInBackground(Integer... integers) {
            //AQUI HACER LA PETICION CUANDO SE INICIA
            try{
                miKilometraje = Manejador.getKilometraje(idKilometraje);
            }catch (Exception e){
                error = true;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // A failed load closes the screen, so the user never edits an empty record.
            if (error) {
                Toast.makeText(ActivityEditarKilometraje.this, "Error al coger los datos", Toast.LENGTH_LONG).show();
                finish();
            }else{
                tvFecha.setText(miKilometraje.getFecha());
                etObservaciones.setText(miKilometraje.getObservaciones());
                etKilometros.setText(miKilometraje.getKilometros());
            }
            // Runs after both branches; calling finish() above does not skip it.
            dialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate and cancelable, shown before the background call starts.
            dialog = ProgressDialog.show(ActivityEditarKilometraje.this, "",
                    "Enviando datos...", true);
        }
    }

    /************************************************************************************
     * CLASE HILO PARA ENVIAR LOS DATOS DEL KILOMETRAJE
     *************************************************************************************/
    private class Hilo extends AsyncTask<Integer, Integer, Integer> {

        boolean error = false;
        /**
         * Stays 0 if the call throws. The value -1 returned by Manejador counts as failure, and
         * any other value counts as success.
         */
        private int r = 0;
        private String fecha;
        private String descripcion;
        private String kms;



        @Override
        protected Integer doInBackground(Integer... integers) {
            //AQUI HACER LA PETICION CUANDO SE INICIA
            try{
                // Sends the values captured in onPreExecute rather than reading the views here,
                // because views belong to the UI thread.
                r = Manejador.editarKilometraje(idKilometraje,fecha, descripcion, kms);
            }catch (Exception e){
                error = true;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // An exception and a result of -1 both lead to the same error toast.
            if (error || r == -1) {
                Toast.makeText(ActivityEditarKilometraje.this, "Error al enviar los datos", Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(ActivityEditarKilometraje.this, "Datos insertados correctamente", Toast.LENGTH_LONG).show();
            }
            dialog.dismiss();
            // Finishes in both outcomes, returning the user to the previous screen whether or not
            // the save worked.
            finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(ActivityEditarKilometraje.this, "",
                    "Enviando datos...", true);

            // The field values are read on the UI thread just before the background call, so later
            // edits are not sent.
            fecha = tvFecha.getText().toString();
            descripcion = etObservaciones.getText().toString();
            // Empty notes are replaced with "Sin descripción." so the request never carries a
            // blank description.
            if(descripcion.equals(""))descripcion = "Sin descripción.";
            kms = etKilometros.getText().toString();


        }
    }

    /************************************************************************************
     * CLASE HILO PARA ELIMINAR LOS KILOMETROS
     *************************************************************************************/
    private class Hilo3 extends AsyncTask<Integer, Integer, Integer> {

        boolean error = false;
        private int r = 0;


        @Override
        protected Integer doInBackground(Integer... integers) {
            //AQUI HACER LA PETICION CUANDO SE INICIA
            try{
                // Only the id is sent; the server-side record is removed by it.
                r = Manejador.borraKilometraje(idKilometraje);
            }catch (Exception e){
                error = true;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // The same success rule as Hilo applies: an exception or -1 means failure.
            if (error || r == -1) {
                Toast.makeText(ActivityEditarKilometraje.this, "Error al borrar", Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(ActivityEditarKilometraje.this, "Datos borrados correctamente", Toast.LENGTH_LONG).show();
            }
            dialog.dismiss();
            // Closes the screen even after a failed delete, so the user has to reopen the record
            // to try again.
            finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(ActivityEditarKilometraje.this, "",
                    "Enviando datos...", true);
        }
    }
}
