/*
 * Lets the user view, edit or delete one stored expense ticket. onCreate reads the user, project
 * and ticket ids from the intent extras and starts Hilo2, which fetches the ticket and its image
 * in the background and then fills the form and the two linked spinners. Accept validates the form
 * in enviarTicket and runs Hilo to send the edited fields, plus the photo when a new one was
 * taken; delete runs Hilo3. Tapping the image opens the camera on a file made by createImageFile,
 * and onActivityResult shrinks that file in place and marks the image as changed. The three tasks
 * share one progress dialog field, shown in each onPreExecute and dismissed in each onPostExecute.
 */
package com.renrefen.seventyeight;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.renrefen.seventyeight.entidades.Ticket;
import com.renrefen.seventyeight.manejadores.Manejador;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ActivityEditarTicket extends AppCompatActivity {
    /**
     * Shared dd/MM/yyyy formatter, used both for the default date in onCreate and for the date
     * chosen in the picker, so the text sent to the server has one shape.
     */
    private SimpleDateFormat df;
    private String idUsuario;
    private String idProyecto;
    private Spinner spGasto;
    private Spinner spConcepto;
    private TextView tvFecha;
    private EditText etTotal;
    private EditText etDescripcion;
    private RadioButton rbFactura;
    private RadioButton rbTicket;
    private Button btnAceptar;
    private Button btnEliminar;
    private ImageView ivTicket;
    private ProgressDialog dialog;
    /**
     * Kept as text from the intent; Hilo parses it with Integer.parseInt before uploading a photo,
     * so a non-numeric id makes that upload throw and is reported as a send error.
     */
    private String idTicket;
    /**
     * Null until Hilo2 finishes loading; the spGasto listener reads its concept each time it
     * rebuilds spConcepto.
     */
    private Ticket miTicket;
    /**
     * Becomes true only after a camera photo has been compressed and saved, and it decides whether
     * Hilo uploads the file at mCurrentPhotoPath.
     */
    private boolean imagenCambiada;
    /**
     * Starts as an empty string and becomes the path of the camera's target file; it is saved in
     * onSaveInstanceState so the result can still find the file if the activity is recreated while
     * the camera runs.
     */
    private String mCurrentPhotoPath;
    private String imageFileName;
    /**
     * Request code that onActivityResult matches to recognise the camera result.
     */
    private final int CAMERA_REQUEST_FOTO = 1;
    private MarshMallowPermission marshMallowPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editar_ticket);
        marshMallowPermission = new MarshMallowPermission(this);

        tvFecha = (TextView) findViewById(R.id.tvTicketFecha);
        spGasto = (Spinner) findViewById(R.id.spTicketTipoGasto);
        spConcepto = (Spinner) findViewById(R.id.spTicketConcepto);
        etTotal = (EditText) findViewById(R.id.etTicketTotal);
        ivTicket = (ImageView) findViewById(R.id.ivTicketImagen);
        etDescripcion = (EditText) findViewById(R.id.etTicketDescripcion);
        // getExtras() is used without a null check, so the starting intent must carry the
        // idusuario, idproyecto and idticket extras.
        idUsuario = getIntent().getExtras().getString("idusuario");
        idProyecto = getIntent().getExtras().getString("idproyecto");
        idTicket = getIntent().getExtras().getString("idticket");
        mCurrentPhotoPath = "";
        // Restores the photo path and file name after a recreation, such as one caused by the
        // camera app taking over.
        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString("fotopath");
            imageFileName = savedInstanceState.getString("nombrefoto");
        }
        rbFactura = (RadioButton) findViewById(R.id.rbFactura);
        rbTicket = (RadioButton) findViewById(R.id.rbTicket);
        imagenCambiada = false;

        // Today's date is only a placeholder here; Hilo2 replaces it with the stored date once the
        // ticket loads.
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

        btnEliminar = (Button) findViewById(R.id.btnTicketEliminar);
        btnEliminar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                eliminarTicket();
            }
        });

        ivTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The camera starts only when both permissions are held. Otherwise one permission
                // is requested per tap, camera first: with neither granted, the first tap asks for
                // the camera and a later tap asks for storage.
                if (marshMallowPermission.checkPermissionForExternalStorage() && marshMallowPermission.checkPermissionForCamera()) {
                    try {
                        File photoFile = createImageFile();
                        mCurrentPhotoPath = photoFile.getAbsolutePath();
                        Log.d("Tester image path", mCurrentPhotoPath + " hola 2");
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // FileProvider gives the camera app a content URI for the private file;
                        // the authority string must match the provider the app registers.
                        Uri photoURI = FileProvider.getUriForFile(ActivityEditarTicket.this, "com.renrefen.seventyeight.fileprovider", photoFile);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        // The camera writes the full-size photo straight into photoFile, so the
                        // result intent carries no image and onActivityResult reads the file
                        // instead.
                        startActivityForResult(cameraIntent, CAMERA_REQUEST_FOTO);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (!marshMallowPermission.checkPermissionForCamera()) {
                    marshMallowPermission.requestPermissionForCamera();
                } else if (!marshMallowPermission.checkPermissionForExternalStorage()) {
                    marshMallowPermission.requestPermissionForExternalStorage();
                }
            }
        });
        // Started after all listeners are set, so the loaded values land in views that are already
        // wired.
        new Hilo2().execute();
    }

    private void eliminarTicket() {
        new Hilo3().execute();
    }

    /**
     * Loads the ticket details and image on a background thread, then fills the form on the UI
     * thread.
     */
    private class Hilo2 extends AsyncTask<Integer, Integer, Integer> {
        boolean error = false;
        Bitmap bmAux;

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                miTicket = Manejador.getTicketsDetalles(idTicket);
                // ponImagen catches its own IOException and returns null, so a failed image
                // download leaves error false and the form still loads without a picture.
                bmAux = ponImagen();
            } catch (Exception e) {
                error = true;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // Any exception while fetching, including one from a null ticket, closes the screen
            // after the toast.
            if (error) {
                Toast.makeText(ActivityEditarTicket.this, "Error al coger los datos", Toast.LENGTH_LONG).show();
                finish();
            } else {
                if (bmAux != null) {
                    ivTicket.setImageBitmap(bmAux);
                }
                Log.d("Ticket", miTicket.toString());
                tvFecha.setText(miTicket.getFecha());
                etTotal.setText(miTicket.getValor());
                etDescripcion.setText(miTicket.getDescripcion());
                // Only "1" selects the invoice button; every other value selects the plain ticket
                // button, matching the "1"/"0" that Hilo sends.
                if (miTicket.getFactura().equals("1")) {
                    rbFactura.setChecked(true);
                    rbTicket.setChecked(false);
                } else {
                    rbFactura.setChecked(false);
                    rbTicket.setChecked(true);
                }

                // Linear scan by display text; if several items match the last one wins, and if
                // none matches the spinner stays where it was.
                for (int i = 0; i < spGasto.getAdapter().getCount(); i++) {
                    Log.d("in for1", miTicket.getTipogasto());
                    Log.d("in for1", spGasto.getItemAtPosition(i).toString());
                    if (spGasto.getItemAtPosition(i).toString().equals(miTicket.getTipogasto())) {
                        spGasto.setSelection(i);
                    }
                }
                // Positions 0 to 3 of spGasto pick the four concept lists, and other positions
                // leave spConcepto unchanged. After each rebuild the stored concept is selected
                // again when the new list contains it. A selection that did not change (the first
                // type, or one restored after a recreation) fires no event, so the listener is also
                // run once here for the current position.
                spGasto.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        if (i == 0) {
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(ActivityEditarTicket.this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.tipomanutencion));
                            spConcepto.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                            for (int j = 0; j < spConcepto.getAdapter().getCount(); j++) {
                                if (spConcepto.getItemAtPosition(j).toString().equals(miTicket.getConcepto()))
                                    spConcepto.setSelection(j);
                            }
                        } else if (i == 1) {
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(ActivityEditarTicket.this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.tipoalojamiento));
                            spConcepto.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                            for (int j = 0; j < spConcepto.getAdapter().getCount(); j++) {
                                if (spConcepto.getItemAtPosition(j).toString().equals(miTicket.getConcepto()))
                                    spConcepto.setSelection(j);
                            }
                        } else if (i == 2) {
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(ActivityEditarTicket.this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.tipolocomocion));
                            spConcepto.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                            for (int j = 0; j < spConcepto.getAdapter().getCount(); j++) {
                                if (spConcepto.getItemAtPosition(j).toString().equals(miTicket.getConcepto()))
                                    spConcepto.setSelection(j);
                            }
                        } else if (i == 3) {
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(ActivityEditarTicket.this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.tipovarios));
                            spConcepto.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                            for (int j = 0; j < spConcepto.getAdapter().getCount(); j++) {
                                if (spConcepto.getItemAtPosition(j).toString().equals(miTicket.getConcepto()))
                                    spConcepto.setSelection(j);
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
                // Calls the listener directly with a null view, which the listener never reads.
                spGasto.getOnItemSelectedListener().onItemSelected(spGasto, null, spGasto.getSelectedItemPosition(), 0);
            }
            // Reached in both branches, so the dialog is closed even after finish() has been
            // called on error.
            dialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            bmAux = null;
            dialog = ProgressDialog.show(ActivityEditarTicket.this, "", "Enviando datos...", true);
        }
    }

    /**
     * Deletes the ticket on a background thread and then closes the screen.
     */
    private class Hilo3 extends AsyncTask<Integer, Integer, Integer> {
        boolean error = false;
        private int r = 0;

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                // A return of -1 from borrarTickets is treated as failure, the same as an
                // exception.
                r = Manejador.borrarTickets(idTicket);
            } catch (Exception e) {
                error = true;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            if (error || r == -1) {
                Toast.makeText(ActivityEditarTicket.this, "Error al borrar", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ActivityEditarTicket.this, "Datos borrados correctamente", Toast.LENGTH_LONG).show();
            }
            dialog.dismiss();
            // The screen closes whether or not the deletion succeeded, with only the toast telling
            // the two apart.
            finish();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(ActivityEditarTicket.this, "", "Enviando datos...", true);
        }
    }

    /**
     * Sends the edited fields and, if a new photo was taken, uploads it.
     */
    private class Hilo extends AsyncTask<Integer, Integer, Integer> {
        boolean error = false;
        private String fecha;
        private String total;
        private String descripcion;
        private String factura;
        private String tipoGasto;
        private String concepto;

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                // The edit is sent first; if it throws, the photo upload is skipped, while an
                // upload that fails after a good edit still shows the error toast even though the
                // fields were saved.
                Manejador.editarTicket(idProyecto, idUsuario, fecha, tipoGasto, concepto, total, descripcion, idTicket, factura);
                Log.d("Tester", "idticket: " + idTicket);
                if (imagenCambiada) {
                    Manejador.uploadFotoTICKET(mCurrentPhotoPath, Integer.parseInt(idTicket));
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
            if (error) {
                Toast.makeText(ActivityEditarTicket.this, "Error al enviar los datos", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ActivityEditarTicket.this, "Datos insertados correctamente", Toast.LENGTH_LONG).show();
            }
            dialog.dismiss();
            finish();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(ActivityEditarTicket.this, "", "Enviando datos...", true);
            // Form values are copied here because onPreExecute runs on the UI thread, while
            // doInBackground must not touch the views.
            fecha = tvFecha.getText().toString();
            descripcion = etDescripcion.getText().toString();
            if (descripcion.equals("")) {
                descripcion = "Sin descripción.";
            }
            total = etTotal.getText().toString();
            concepto = spConcepto.getSelectedItem().toString();
            tipoGasto = spGasto.getSelectedItem().toString();

            // Encodes the radio choice as "1" for invoice and "0" for ticket, the values Hilo2
            // reads back.
            if (rbFactura.isChecked()) {
                factura = "1";
            } else {
                factura = "0";
            }
        }
    }

    /**
     * Checks the form and starts Hilo only when every required field is filled and the total
     * parses as a number.
     */
    private void enviarTicket() {
        // The photo path only counts when a new photo was taken; the date, total and description
        // must always be non-empty.
        if (tvFecha.getText().toString().equals("") || etTotal.getText().toString().equals("") || (mCurrentPhotoPath.equals("") && imagenCambiada) || etDescripcion.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "Por favor, rellene todos los campos", Toast.LENGTH_LONG).show();
        } else {
            try {
                // Parsed only to validate: "12.50" passes and "12,50" throws and shows the toast,
                // and the original text, not the parsed value, is what gets sent.
                Double.parseDouble(etTotal.getText().toString());
                new Hilo().execute();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "El campo total solo puede ser un número", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The picker always opens on today's date rather than the date already shown in tvFecha.
     */
    private void sacarDialogoFecha() {
        final Calendar myCalendar = Calendar.getInstance();

        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                // Calendar and DatePicker both count months from zero, so monthOfYear is stored
                // unchanged.
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                String currentDate = df.format(myCalendar.getTime());
                tvFecha.setText(currentDate);
            }

        };
        new DatePickerDialog(this, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Creates an empty, uniquely named .jpg in the app's own pictures directory and records its
     * path and name in the activity fields.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile inserts generated characters between the prefix and ".jpg", so two photos
        // taken within the same second still get different files.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCurrentPhotoPath = image.getAbsolutePath();
        Log.d("Tester image path", image.getAbsolutePath() + " hola");
        Log.d("Tester image path", mCurrentPhotoPath + " hola");
        return image;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        Log.d("code", "" + requestCode);

        switch (requestCode) {
            case CAMERA_REQUEST_FOTO:
                if (resultCode == RESULT_OK) {
                    //sacar la imagen y sacar el bitmap
                    File file = new File(mCurrentPhotoPath);
                    Bitmap b = ActivityWeeklyReport.getThumbnailBitmap(mCurrentPhotoPath, 800);

                    // Stretches the bitmap to exactly 600 wide by 800 tall without keeping its
                    // proportions.
                    Bitmap out = Bitmap.createScaledBitmap(b, 600, 800, false);
                    //comprimir la imagen para que pese menos
                    FileOutputStream fOut;
                    try {
                        // Overwrites the camera's original file, so the later upload sends the
                        // smaller JPEG saved at quality 70.
                        fOut = new FileOutputStream(file);
                        out.compress(Bitmap.CompressFormat.JPEG, 70, fOut);

                        fOut.flush();
                        fOut.close();
                        //levantar el recycle que levanta el reciclado del bmp para liberar recursos
                        b.recycle();
                    } catch (Exception e) {
                        Toast.makeText(this, "Error al guardar la foto", Toast.LENGTH_LONG).show();
                        // Returns before the image view and imagenCambiada change, so a failed
                        // save leaves the old image and triggers no upload.
                        return;
                    }

                    ivTicket.setImageBitmap(out);
                    imagenCambiada = true;
                } else {
                    //si la camara sale con el botón de atrás, se cierra el activity
                    finish();
                }
                // Any other request code is ignored.
                break;
            default:
                break;
        }
    }

    /**
     * Downloads the stored image over HTTP and decodes it; a null or empty URL returns null
     * without any network access. It is called from Hilo2.doInBackground, since network access on
     * the main thread would throw.
     */
    public Bitmap ponImagen() {
        Bitmap bm = null;
        try {
            String urlString = miTicket.getImagen();
            Log.d("URL", "" + urlString);
            if (urlString != null && !urlString.equals("")) {
                URL imageUrl = new URL(urlString);
                Log.d("imageURL", imageUrl.toString());
                HttpURLConnection conn = (HttpURLConnection) imageUrl
                        .openConnection();
                conn.connect();
                InputStream in = conn.getInputStream();
                // decodeStream returns null for data it cannot decode, which is handled the same
                // way as having no image.
                bm = BitmapFactory
                        .decodeStream(in);
                in.close();
                conn.disconnect();
            }
        } catch (IOException e) {
            // Only I/O failures are caught here; other exceptions pass up to Hilo2, which treats
            // them as a load error.
            e.printStackTrace();
        }
        return bm;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones onCreate reads back from savedInstanceState.
        outState.putString("fotopath", mCurrentPhotoPath);
        outState.putString("nombrefoto", imageFileName);
        super.onSaveInstanceState(outState);
    }
}
