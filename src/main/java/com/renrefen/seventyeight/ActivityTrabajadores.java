/*
 * Shows the workers of one project in a list and sends back whether each one was present, tagged
 * with the device's last known GPS position. On creation HiloCogerDatos fetches the workers on a
 * background thread and hands the list to an AdaptadorTrabajadores. cambiarPresenteTrabajador
 * updates that same list in place by position, so the list must be loaded before it is called. The
 * send button runs HiloEnviarDatos, which checks location permission on the UI thread and uploads
 * one record per worker. It closes the activity only when every upload succeeded. Both tasks share
 * the one progress dialog field.
 */
package com.renrefen.seventyeight;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.renrefen.seventyeight.adaptadores.AdaptadorTrabajadores;
import com.renrefen.seventyeight.entidades.Trabajador;
import com.renrefen.seventyeight.manejadores.Manejador;

import java.util.ArrayList;

public class ActivityTrabajadores extends AppCompatActivity {

    /**
     * Project id from the "idproyecto" int extra. It is sent with every worker record and passed
     * as a string when fetching the list.
     */
    private int idProyecto;
    private ListView lvTrabajadores;
    /**
     * Null until HiloCogerDatos succeeds; holds the presence flags that HiloEnviarDatos sends.
     */
    private ArrayList<Trabajador> listaTrabajadores;
    /**
     * Holds whichever progress dialog was shown last; each task's onPostExecute dismisses it.
     */
    private ProgressDialog dialog;
    private Button btnEnviarComprobacion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comprobar_trabajadores);
        // getExtras() is read without a null check, so the launching intent has to carry extras.
        idProyecto = getIntent().getExtras().getInt("idproyecto");
        lvTrabajadores = (ListView) findViewById(R.id.lvTrabajadores);
        btnEnviarComprobacion = (Button) findViewById(R.id.btnEnviarComprobacionTrabajadores);
        btnEnviarComprobacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new HiloEnviarDatos().execute();
            }
        });
        new HiloCogerDatos().execute();
    }

    /**
     * Sets the flag on the in-memory worker at that list position and logs the new value. Nothing
     * is sent until the send button runs HiloEnviarDatos.
     */
    public void cambiarPresenteTrabajador (int posicion, boolean presente) {
        listaTrabajadores.get(posicion).setPresente(presente);
        Log.d("trabajador"+posicion,"Presente " +listaTrabajadores.get(posicion).isPresente());
    }

    /**
     * Sends each worker's presence flag. error marks a thrown exception or an upload reply other
     * than 1. errorPermiso marks missing location permission, in which case nothing is sent.
     */
    private class HiloEnviarDatos extends AsyncTask<Integer, Integer, Integer> {

        boolean error = false;
        boolean errorPermiso = false;
        /**
         * Written in onPreExecute on the UI thread and read in doInBackground, which runs after
         * it.
         */
        boolean permiso;

        @Override
        protected Integer doInBackground(Integer... integers) {
            try {
                // Without permission, checkLocationPermission (run in onPreExecute, as it may show
                // a dialog) only starts the request and returns false. This run then ends with
                // errorPermiso, and the user has to press send again after granting.
                if (permiso) {
                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    // With no last fix from the GPS provider, the coordinates stay 0, 0 and are
                    // still sent.
                    double longitude = 0;
                    double latitude = 0;
                    if (location!=null) {
                        longitude = location.getLongitude();
                        latitude = location.getLatitude();
                    }
                    // A reply other than 1 only sets error and the loop goes on, so every worker
                    // is tried. If the list never loaded it is still null, the loop throws, and
                    // the catch reports that as error.
                    for (Trabajador t : listaTrabajadores) {
                        int exito = Manejador.subirTrabajador(t.getId(), t.isPresente(), idProyecto, latitude, longitude);
                        if (exito != 1) {
                            error = true;
                        }
                    }
                } else {
                    errorPermiso = true;
                }
            } catch (Exception e) {
                error = true;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            if(errorPermiso) {
                Toast.makeText(ActivityTrabajadores.this, "Permisos requeridos", Toast.LENGTH_LONG).show();
            } else if(error) {
                Toast.makeText(ActivityTrabajadores.this, "Error al enviar los datos", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ActivityTrabajadores.this, "Datos enviados con éxito", Toast.LENGTH_LONG).show();
                // The activity closes only on full success, so after a failure the user can press
                // send again with the same flags.
                finish();
            }
            // Dismissed on every path, including the permission case.
            dialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(ActivityTrabajadores.this,"","Cargando datos...", true);
            permiso = checkLocationPermission();
        }
    }

    private class HiloCogerDatos extends AsyncTask<Integer, Integer, Integer> {
        boolean error = false;

        @Override
        protected Integer doInBackground(Integer... integers) {
            try {
                // The id goes as a string; any exception leaves the list null and sets error.
                listaTrabajadores = Manejador.getTrabajadores("" + idProyecto);

            } catch (Exception e) {
                error = true;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            if (error) {
                // On failure no adapter is set, so the list stays empty.
                Toast.makeText(ActivityTrabajadores.this, "Error al obtener los datos", Toast.LENGTH_LONG).show();
            } else {
                AdaptadorTrabajadores adapter = new AdaptadorTrabajadores(ActivityTrabajadores.this, R.layout.fila_trabajador, listaTrabajadores);
                lvTrabajadores.setAdapter(adapter);
            }
            dialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(ActivityTrabajadores.this,"","Cargando datos...", true);
        }
    }
    /**
     * Returns true only when fine location is already granted. Otherwise it asks for the
     * permission with request code 99 and returns false at once, without waiting for the answer.
     * When the system says a rationale should be shown, an explanation dialog comes first and the
     * request is made from its button.
     */
    public boolean checkLocationPermission()
    {
        boolean acceso=false;
        int permissionState = ContextCompat.checkSelfPermission(ActivityTrabajadores.this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(ActivityTrabajadores.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(ActivityTrabajadores.this)
                        .setTitle("PERMISO NECESARIO")
                        .setMessage("Se necesitan permisos para conocer la ubicación.")
                        .setPositiveButton("ACEPTAR", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(ActivityTrabajadores.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
                            }
                        })
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(ActivityTrabajadores.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
            }
        } else {
            acceso=true;
        }
        return acceso;
    }

}
