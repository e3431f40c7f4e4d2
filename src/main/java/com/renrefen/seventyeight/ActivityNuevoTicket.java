/*
 * Builds an expense ticket from a date, an expense type, a concept, a total, a description and a
 * ticket-or-invoice choice, and sends it to the server with a camera photo. Tapping the image
 * checks the camera and storage permissions, creates a temporary JPEG in the app's external
 * pictures directory and launches the camera with a FileProvider URI pointing at that file.
 * onActivityResult shrinks the shot to 600x800, overwrites the file as a JPEG at quality 70 and
 * shows it. mCurrentPhotoPath is the state that links these steps, and it is kept across
 * recreation through onSaveInstanceState. Accept validates the fields and runs Hilo, which inserts
 * the ticket, uploads the photo under the returned ticket id and then closes the screen.
 */
package com.renrefen.seventyeight;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renrefen.seventyeight.entidades.MarshMallowPermission;
import com.renrefen.seventyeight.manejadores.Manejador;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ActivityNuevoTicket extends AppCompatActivity {

    private TextView tvFecha;
    private Spinner spGasto;
    private Spinner spConcepto;
    private EditText etTotal;
    private EditText etDescripcion;
    private ImageView ivTicket;
    private RadioButton rbTicket, rbFactura;
    private Button btnAceptar;

    private SimpleDateFormat df;
    private String idUsuario, idProyecto;

    /**
     * Request code that onActivityResult matches to recognise the camera result.
     */
    private final int CAMERA_REQUEST_FOTO = 1;
    /**
     * An empty string means no usable photo yet: enviarTicket refuses to send while it is empty,
     * and a failed save resets it to empty.
     */
    private String mCurrentPhotoPath;
    private String imageFileName;
    private ProgressDialog dialog;

    private MarshMallowPermission marshMallowPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nuevo_ticket);
        marshMallowPermission = new MarshMallowPermission(this);

        tvFecha = (TextView) findViewById(R.id.tvTicketFecha);
        spGasto = (Spinner) findViewById(R.id.spTicketTipoGasto);
        spConcepto = (Spinner) findViewById(R.id.spTicketConcepto);
        etTotal = (EditText) findViewById(R.id.etTicketTotal);
        ivTicket = (ImageView) findViewById(R.id.ivTicketImagen);
        etDescripcion = (EditText) findViewById(R.id.etTicketDescripcion);
        idUsuario = getIntent().getExtras().getString("idusuario");
        idProyecto = getIntent().getExtras().getString("idproyecto");
        // Starts empty so the check in enviarTicket works on a first start; a recreated activity
        // takes the path saved in onSaveInstanceState instead, so a photo taken before a rotation
        // is not forgotten.
        mCurrentPhotoPath = "";
        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString("fotopath");
            imageFileName = savedInstanceState.getString("nombrefoto");
        }
        rbFactura = (RadioButton) findViewById(R.id.rbFactura);
        rbTicket = (RadioButton) findViewById(R.id.rbTicket);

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

        btnAceptar = (Button) findViewById(R.id.btnTicketAceptar);
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enviarTicket();
            }
        });

        spGasto.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Each expense-type position 0..3 loads its own concept list from resources; any
                // other position leaves the previous list in place.
                if(i == 0){
                    // manutencion
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(ActivityNuevoTicket.this,android.R.layout.simple_spinner_dropdown_item,getResources().getStringArray(R.array.tipomanutencion));
                    spConcepto.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
                else if(i ==1){
                    // alojamiento
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(ActivityNuevoTicket.this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.tipoalojamiento));
                    spConcepto.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
                else if (i == 2){
                    //locomocion
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(ActivityNuevoTicket.this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.tipolocomocion));
                    spConcepto.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
                else if(i ==3){
                    // varios
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(ActivityNuevoTicket.this,android.R.layout.simple_spinner_dropdown_item,getResources().getStringArray(R.array.tipovarios));
                    spConcepto.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ivTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both permissions are needed before the camera opens. Otherwise only one is
                // requested per tap, camera first, so a user lacking both must tap twice.
                if(marshMallowPermission.checkPermissionForExternalStorage() && marshMallowPermission.checkPermissionForCamera()){

                    try {
                        File photoFile = createImageFile();
                        // createImageFile has already set this field from the same file; this
                        // assignment writes the same value again.
                        mCurrentPhotoPath = photoFile.getAbsolutePath();
                        Log.d("Aliot image path",mCurrentPhotoPath + " hola 2");
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The authority string must match the FileProvider declared for the app.
                        // With EXTRA_OUTPUT the camera writes the full image straight into
                        // photoFile instead of returning it in the result intent.
                        Uri photoURI = FileProvider.getUriForFile(ActivityNuevoTicket.this,
                                "com.renrefen.seventyeight.fileprovider",
                                photoFile);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,photoURI);
                        startActivityForResult(cameraIntent, CAMERA_REQUEST_FOTO);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                else{
                    // no tiene los permisos necesarios
                    if (!marshMallowPermission.checkPermissionForCamera()) {
                        marshMallowPermission.requestPermissionForCamera();
                    } else if (!marshMallowPermission.checkPermissionForExternalStorage()) {
                        marshMallowPermission.requestPermissionForExternalStorage();
                    }
                }

            }
        });

    }

    private void enviarTicket() {
        if(tvFecha.getText().toString().equals("") || etTotal.getText().toString().equals("") || mCurrentPhotoPath.equals("") || etDescripcion.getText().toString().equals("")){
            Toast.makeText(getApplicationContext(),"Por favor, rellene todos los campos",Toast.LENGTH_LONG).show();
        }
        else{
            try {
                Double.parseDouble(etTotal.getText().toString());
            }
            catch (Exception e){
                Toast.makeText(getApplicationContext(),"El campo total solo puede ser un número",Toast.LENGTH_LONG).show();
                return;
            }
            new Hilo().execute();
        }
    }

    private void sacarDialogoFecha(){

        final Calendar myCalendar = Calendar.getInstance();

        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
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

    /**
     * The prefix is JPEG_ plus a yyyyMMdd_HHmmss stamp and an underscore. createTempFile appends a
     * unique number and .jpg, so two shots in the same second still get separate files;
     * imageFileName stores only the prefix.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCurrentPhotoPath = image.getAbsolutePath();
        Log.d("Aliot image path",image.getAbsolutePath() + " hola");
        Log.d("Aliot image path",mCurrentPhotoPath + " hola");
        return image;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        Log.d("code","" + requestCode);

        switch (requestCode) {
            case CAMERA_REQUEST_FOTO:
                // RESULT_OK means the camera filled the file at mCurrentPhotoPath; any other
                // result, such as a cancelled capture, closes the whole screen.
                if (resultCode == RESULT_OK) {
                    // reescalar la foto y sobrescribir el fichero
                    File file = new File(mCurrentPhotoPath);
                    Bitmap b = ActivityWeeklyReport.getThumbnailBitmap(mCurrentPhotoPath, 800);
                    // The output is always 600x800 and the aspect ratio is not kept, so a
                    // landscape source ends up stretched into portrait.
                    Bitmap out = Bitmap.createScaledBitmap(b, 600, 800, false);
                    try {
                        // The file is overwritten in place, so what gets uploaded is this rescaled
                        // JPEG at quality 70, not the camera's original. Only b is recycled; out
                        // stays alive because the ImageView displays it.
                        FileOutputStream fOut = new FileOutputStream(file);
                        out.compress(Bitmap.CompressFormat.JPEG,70,fOut);
                        fOut.flush();
                        fOut.close();
                        b.recycle();

                    } catch (Exception ex) {
                        Toast.makeText(this, "Error al guardar la foto", Toast.LENGTH_LONG).show();
                        // Clearing the path makes enviarTicket demand a new photo before sending.
                        mCurrentPhotoPath = "";
                        break;
                    }
                    ivTicket.setImageBitmap(out);
                    break;
                } else {
                    finish();
                    break;
                }

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Saving the path and the name lets the camera result be applied to the right file after
        // the activity is recreated.
        outState.putString("fotopath",mCurrentPhotoPath);
        outState.putString("nombrefoto",imageFileName);
        super.onSaveInstanceState(outState);

    }

    private class Hilo extends AsyncTask<Integer, Integer, Integer> {

        boolean error = false;

        private String fecha,concepto,total,descripcion,tipoGasto,factura;

        @Override
        protected Integer doInBackground(Integer... params) {
            try{
                // The upload needs the id this insert returns, so it runs only after the insert
                // completes; an exception from either call sets error.
                int idticket = Manejador.insertarTicket(idProyecto,idUsuario,fecha,tipoGasto,concepto,total,descripcion,factura);
                Log.d("Aliot","idticket: " + idticket);
                Manejador.uploadFotoTICKET(mCurrentPhotoPath, idticket);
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
            // Only an exception counts as failure here; the id returned by insertarTicket is not
            // checked.
            if(error){
                Toast.makeText(ActivityNuevoTicket.this, "Error al enviar los datos", Toast.LENGTH_LONG).show();
            }
            else{
                Toast.makeText(ActivityNuevoTicket.this,"Datos insertados correctamente",Toast.LENGTH_LONG).show();
            }
            // The dialog is dismissed and the screen closed on both success and failure.
            dialog.dismiss();
            finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(ActivityNuevoTicket.this, "", "Enviando datos...", true);
            fecha = tvFecha.getText().toString();
            descripcion = etDescripcion.getText().toString();
            if (descripcion.equals("")) descripcion="Sin descripción.";
            total = etTotal.getText().toString();
            // Both spinners are sent as their displayed text. The invoice flag is "1" when the
            // invoice button is checked and "0" otherwise.
            concepto = spConcepto.getSelectedItem().toString();
            tipoGasto = spGasto.getSelectedItem().toString();
            if (rbFactura.isChecked()) factura="1";
            else factura="0";
        }
    }
}
