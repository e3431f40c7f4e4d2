/*
 * Collects a date, a kilometre figure and optional remarks, and sends them to the server through
 * Manejador.insertaKilometraje on a background task. The date field starts as today in dd/MM/yyyy,
 * and tapping it opens a date picker that rewrites it in the same format. Accept checks that the
 * required fields are filled and the kilometres parse as a number, then runs Hilo. Hilo's
 * onPreExecute shows a progress dialog and copies the field text on the UI thread, doInBackground
 * makes the call, and onPostExecute reports the outcome, dismisses the dialog and closes the
 * screen.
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

import com.renrefen.seventyeight.manejadores.Manejador;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ActivityNuevoKilometraje extends AppCompatActivity {

    private TextView tvFecha;
    private EditText etKilometros;
    private EditText etObservaciones;
    private Button btnAceptar;

    /**
     * Both ids arrive as String extras and reach the server call unchanged.
     */
    private String idUsuario,idProyecto;

    private SimpleDateFormat df;

    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nuevo_kilometraje);

        tvFecha = (TextView) findViewById(R.id.tvKilometrajeFecha);
        etKilometros = (EditText) findViewById(R.id.etKilometrajeKilometros);
        etObservaciones = (EditText) findViewById(R.id.etKilometrajeDescripcion);

        idUsuario = getIntent().getExtras().getString("idusuario");
        idProyecto = getIntent().getExtras().getString("idproyecto");

        // Both the initial text and every picker result go through this one format, so the date
        // string sent is always dd/MM/yyyy.
        df = new SimpleDateFormat("dd/MM/yyyy");
        Date date = new Date();
        String currentDate = df.format(date);
        tvFecha.setText(currentDate);
        tvFecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sacarDialogoFecha();
            }
        });

        btnAceptar = (Button) findViewById(R.id.btnKilometrajeAceptar);
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enviarKilometraje();
            }
        });

    }

    private void enviarKilometraje() {
        // Only date and kilometres are required; empty remarks are replaced with a default text in
        // onPreExecute.
        if(tvFecha.getText().toString().equals("") || etKilometros.getText().toString().equals("")){
            Toast.makeText(getApplicationContext(),"Por favor, rellene todos los campos",Toast.LENGTH_LONG).show();
        }
        else{
            try {
                // The parsed value is discarded: this only rejects text such as "12km", and the
                // original string is what gets sent.
                Double.parseDouble(etKilometros.getText().toString());
            }
            catch (Exception e){
                Toast.makeText(getApplicationContext(),"El campo total solo puede ser un número",Toast.LENGTH_LONG).show();
                return;
            }
            new Hilo().execute();
        }
    }

    private void sacarDialogoFecha(){

        // The picker opens on the current date, not on the date already shown in tvFecha.
        final Calendar myCalendar = Calendar.getInstance();

        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // monthOfYear from the picker is zero-based like Calendar.MONTH, so it is set
                // unchanged; day 5 with month index 2 formats as 05/03 followed by the year.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                String currentDate = df.format(myCalendar.getTime());
                tvFecha.setText(currentDate);

            }

        };

        new DatePickerDialog(this, date,
                myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).show();

    }

    private class Hilo extends AsyncTask<Integer, Integer, Integer> {

        /**
         * error marks an exception in the call, and r holds the call's result, where -1 also
         * counts as failure.
         */
        boolean error = false;
        private int r = 0;

        private String fecha,descripcion,kms;

        @Override
        protected Integer doInBackground(Integer... params) {
            try{
                // Runs off the UI thread, so it uses only the strings copied in onPreExecute and
                // never touches the views.
                r = Manejador.insertaKilometraje(idProyecto,idUsuario,fecha,descripcion,kms);
            }
            catch (Exception e) {
                error = true;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // Both branches go on to dismiss and finish, so after a failed send the screen closes
            // and the entered values are lost.
            if(error || r ==-1){
                Toast.makeText(ActivityNuevoKilometraje.this, "Error al enviar los datos", Toast.LENGTH_LONG).show();
            }
            else{
                Toast.makeText(ActivityNuevoKilometraje.this,"Datos insertados correctamente",Toast.LENGTH_LONG).show();
            }
            dialog.dismiss();
            finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(ActivityNuevoKilometraje.this, "", "Enviando datos...", true);
            // The view text is read here on the UI thread, before doInBackground starts.
            fecha = tvFecha.getText().toString();
            descripcion = etObservaciones.getText().toString();
            // Empty remarks are sent as a fixed default text instead of an empty string.
            if (descripcion.equals("")) descripcion="Sin descripción.";
            kms = etKilometros.getText().toString();
        }
    }
}
