/*
 * Builds the weekly report for one project: a percentage field for each work item and, for each
 * plan image, a button that takes a photo with the camera app. HiloCogerDatos fetches work items
 * and plans through Manejador, downloads each plan's bitmap, then builds the rows on the UI
 * thread. Plans, their bitmaps, photo containers, photos and photo paths all share one index, the
 * plan's position in listaPlanos, and botonPulsadoActual records which plan the current photo
 * belongs to. The send button checks the percentages, then HiloEnviarDatos uploads them, every
 * photo taken with its plan's id, and finally the weekly confirmation.
 */
package com.renrefen.seventyeight;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrefen.seventyeight.entidades.AvanceObra;
import com.renrefen.seventyeight.entidades.Foto;
import com.renrefen.seventyeight.entidades.ImagenInforme;
import com.renrefen.seventyeight.entidades.MarshMallowPermission;
import com.renrefen.seventyeight.manejadores.Manejador;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ActivityWeeklyReport extends AppCompatActivity {

    private int idProyecto;
    private LinearLayout llAvances;
    private LinearLayout llImagenesPlanos;
    private ArrayList<AvanceObra> listaAvances;
    private ArrayList<EditText> listaEtPorcentajes;
    /**
     * Downloaded plan bitmaps in listaPlanos order; an entry is null when its download failed.
     */
    private ArrayList<Bitmap> listaBmPlanos;
    private ArrayList<Foto> listaPlanos;
    /**
     * One photo thumbnail per plan, by plan index. It is created only once loading succeeds, so it
     * is null before that.
     */
    private Bitmap[] listaImagenes;
    /**
     * File path of the photo taken for each plan, or null where none was taken; HiloEnviarDatos
     * uploads the non-null, non-empty ones.
     */
    private String[] listaRutasImagenes;
    /**
     * Photo being taken: its path is set before the camera starts, and its thumbnail once the
     * result returns.
     */
    private ImagenInforme imActual;
    private ProgressDialog dialog1;
    private ProgressDialog dialog2;
    private Button btnEnviar;
    /**
     * Container that shows the photo under each plan, by plan index.
     */
    private ArrayList<LinearLayout> listaLLfotos;
    /**
     * Index of the plan whose camera button was pressed last; 0 until then.
     */
    private int botonPulsadoActual;
    private MarshMallowPermission marshMallowPermission;
    /**
     * Request code matched in onActivityResult.
     */
    private final int CAMERA_REQUEST_FOTO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weekly_report);
        getSupportActionBar().setTitle("Weekly Report");
        botonPulsadoActual=0;
        marshMallowPermission = new MarshMallowPermission(this);
        idProyecto = getIntent().getExtras().getInt("idproyecto");
        // After recreation only the path and plan index come back; the thumbnail is decoded again
        // in onActivityResult.
        if (savedInstanceState != null && savedInstanceState.getString("fotopath") != null) {
            imActual = new ImagenInforme();
            imActual.setRuta(savedInstanceState.getString("fotopath"));
            botonPulsadoActual = savedInstanceState.getInt("botonpulsado");
        }
        Log.d("idProyecto", "" + idProyecto);
        llAvances = (LinearLayout) findViewById(R.id.llbaselistaavanceobraweekly);
        llImagenesPlanos = (LinearLayout) findViewById(R.id.llbaseplanomasfotoweekly);
        listaAvances = new ArrayList<>();
        listaEtPorcentajes = new ArrayList<>();
        listaBmPlanos = new ArrayList<>();
        listaLLfotos = new ArrayList<>();
        btnEnviar = (Button) findViewById(R.id.btnWeeklyEnviar);
        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each field is read as an integer before the upload starts. Fields and work items
                // pair up by index because both lists are filled in the same loop in
                // HiloCogerDatos; when loading failed there are no fields.
                try {
                    for (int i = 0; i < listaEtPorcentajes.size(); i++) {
                        // Integer.valueOf also rejects blank fields and decimals, which stops the
                        // send. Values already stored for earlier items stay changed.
                        listaAvances.get(i).setPorcentaje(Integer.valueOf(listaEtPorcentajes.get(i).getText().toString()));
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(ActivityWeeklyReport.this, "El campo porcentaje solo puede ser un número", Toast.LENGTH_LONG).show();
                    return;
                }
                new HiloEnviarDatos().execute();
            }
        });
        new HiloCogerDatos().execute();
    }

    /**
     * Decodes an image file scaled down so its longer side is near thumbnailSize. The first pass
     * reads only the dimensions; -1 in either means the file could not be decoded, and null is
     * returned. The sample size is the longer side divided by thumbnailSize in integer division. A
     * 4000 by 3000 photo with 600 gives 6, which the decoder may round down to a power of two, 4,
     * for a 1000 by 750 result. An image smaller than thumbnailSize gives 0 and is decoded at full
     * size.
     */
    static Bitmap getThumbnailBitmap(String path, int thumbnailSize) {
        Bitmap bitmap;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if ((bounds.outWidth == -1) || (bounds.outHeight == -1))
            bitmap = null;
        else {
            int originalSize = (bounds.outHeight > bounds.outWidth) ? bounds.outHeight
                    : bounds.outWidth;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = originalSize / thumbnailSize;
            bitmap = BitmapFactory.decodeFile(path, opts);
        }
        return bitmap;
    }

    /**
     * Keeps the path of the pending photo under "fotopath", and its plan under "botonpulsado", so
     * they survive recreation while the camera app is in front.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(imActual != null) {
            if (!imActual.getRuta().equals("")) {
                outState.putString("fotopath", imActual.getRuta());
            }
        }
        outState.putInt("botonpulsado", botonPulsadoActual);
        ArrayList<String> rutasImagenes = new ArrayList<>();
        outState.putSerializable("rutasImagenes", rutasImagenes);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Locks portrait on every resume, including the return from the camera app.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Creates an empty .jpg in the app's own pictures folder for the camera app to write into.
     * createTempFile adds digits after the timestamp prefix, so two files made in the same second
     * still differ.
     */
    private File createImageFile() throws IOException {

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        Log.d("code", "" + requestCode);
        switch (requestCode) {
            case CAMERA_REQUEST_FOTO:

                if (resultCode == RESULT_OK) {
                    // Decodes from the file the camera wrote to, at up to about 600 pixels on the
                    // longer side. imActual is set before the camera starts or restored in
                    // onCreate.
                    final Bitmap b = getThumbnailBitmap(imActual.getRuta(), 600);
                    imActual.setImagen(b);
                    // After a recreation the result comes before the plans have loaded;
                    // HiloCogerDatos places the photo then.
                    if (listaImagenes == null) {
                        break;
                    }
                    // A new photo replaces any earlier one for the same plan, both in the arrays
                    // and on screen.
                    listaImagenes[botonPulsadoActual] = b;
                    listaRutasImagenes[botonPulsadoActual] = imActual.getRuta();
                    LinearLayout aux = listaLLfotos.get(botonPulsadoActual);
                    aux.removeAllViews();
                    ImageView ivAux = new ImageView(this);
                    ivAux.setImageBitmap(b);
                    ivAux.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogFoto(b);
                        }
                    });
                    aux.addView(ivAux);
                    aux.requestFocus();
                }
                break;
        }

    }

    /**
     * Shows a bitmap full screen in a dialog without title, closed by tapping it. A landscape
     * image is turned 90 degrees to portrait. Both sides are then cut to 90% per step, with
     * integer division, until it fits the display. A 1200 by 900 photo becomes 900 by 1200, and on
     * a 720 by 1280 display goes to 810 by 1080, then 729 by 972, then 656 by 874.
     */
    private void dialogFoto (Bitmap foto) {
        final Dialog dialogfoto = new Dialog(this);
        dialogfoto.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final ImageView image = new ImageView(this);
        Bitmap pic = foto;
        if (pic.getWidth() > pic.getHeight()) {
            Matrix mat = new Matrix();
            mat.postRotate(90);
            pic = Bitmap.createBitmap(pic, 0, 0, pic.getWidth(), pic.getHeight(), mat, true);
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = display.getWidth();
        int height = display.getHeight();

        int fw = pic.getWidth();
        int fh = pic.getHeight();

        while ((fw > width) || (fh > height)) {
            fw = (fw * 90) / 100;
            fh = (fh * 90) / 100;
        }

        pic = Bitmap.createScaledBitmap(pic, fw, fh, false);

        image.setImageBitmap(pic);
        image.setMinimumHeight(size.y);
        image.setMinimumWidth(size.x);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogfoto.dismiss();
            }
        });
        dialogfoto.setContentView(image);
        dialogfoto.show();
    }

    /**
     * Downloads and decodes an image over HTTP, blocking, and is called only from
     * HiloCogerDatos.doInBackground. Returns null for a null or empty url, a failed connection, or
     * data that does not decode, so the caller still gets one entry per plan.
     */
    public Bitmap getImagen(String url) {
        Bitmap bm = null;
        if (url != null) {
            try {
                if (!url.equals("")) {
                    URL imageUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                    conn.connect();
                    InputStream in = conn.getInputStream();
                    bm = BitmapFactory.decodeStream(in);
                    in.close();
                    conn.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bm;
    }

    private class HiloCogerDatos extends AsyncTask<Integer, Integer, Integer> {
        boolean error = false;

        @Override
        protected Integer doInBackground(Integer... integers) {
            try {
                listaAvances = Manejador.getAvancesWR(idProyecto);
                listaPlanos = Manejador.getFotosWR(""+idProyecto);
                for(Foto f : listaPlanos) {
                    // A failed download adds null rather than being skipped, which keeps the index
                    // shared with listaPlanos.
                    listaBmPlanos.add(getImagen(f.getUrl()));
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
                Toast.makeText(ActivityWeeklyReport.this, "Error al obtener los datos", Toast.LENGTH_LONG).show();
            } else {
                // Sized by plan count; slots stay null until a photo is taken.
                listaImagenes = new Bitmap[listaBmPlanos.size()];
                listaRutasImagenes = new String[listaBmPlanos.size()];
                for(int j=0; j<listaRutasImagenes.length; j++) {
                    listaRutasImagenes[j]=null;
                }
                // Fields are added in listaAvances order, which the send button relies on to pair
                // them by index.
                for(final AvanceObra a : listaAvances) {
                    LayoutInflater inflater = LayoutInflater.from(ActivityWeeklyReport.this);
                    LinearLayout llaux = (LinearLayout) inflater.inflate(R.layout.fila_avance_obra,null);
                    TextView tvaux = (TextView) llaux.findViewById(R.id.tvAvanceObraNombre);
                    tvaux.setText(a.getNombre());
                    EditText etaux = (EditText) llaux.findViewById(R.id.etAvancePorcentaje);
                    etaux.setText(""+a.getPorcentaje());
                    listaEtPorcentajes.add(etaux);
                    llAvances.addView(llaux);
                }
                for(int i=0; i<listaBmPlanos.size(); i++) {
                    final Bitmap aux = listaBmPlanos.get(i);
                    // Captures the loop index for the click handler below.
                    final int pulsadoaux = i;
                    LayoutInflater inflater = LayoutInflater.from(ActivityWeeklyReport.this);
                    LinearLayout llauxroot = (LinearLayout) inflater.inflate(R.layout.bloque_plano_weekly, null);
                    LinearLayout llbaseplano = llauxroot.findViewById(R.id.llbaseplanoweekly);
                    LinearLayout llbasefoto = llauxroot.findViewById(R.id.llbasefotoweekly);
                    listaLLfotos.add(llbasefoto);
                    ImageView ivAux = new ImageView(ActivityWeeklyReport.this);
                    ivAux.setImageBitmap(aux);
                    ivAux.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogFoto(aux);
                        }
                    });
                    Button btnfotoplanos = llauxroot.findViewById(R.id.btnTomarFotoWeeklyReport);
                    btnfotoplanos.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Recorded before the permission checks. When a permission is missing
                            // only the request is made, and the user taps again once it is
                            // granted.
                            botonPulsadoActual=pulsadoaux;
                            if (!marshMallowPermission.checkPermissionForCamera()) {
                                marshMallowPermission.requestPermissionForCamera();
                            } else if(!marshMallowPermission.checkPermissionForExternalStorage()) {
                                marshMallowPermission.requestPermissionForExternalStorage();
                            } else {
                                File photoFile = null;
                                try {
                                    // The camera app writes the full photo to this file through a
                                    // FileProvider content uri. Only the path is kept, in
                                    // imActual, for onActivityResult.
                                    photoFile = createImageFile();
                                    imActual = new ImagenInforme();
                                    imActual.setRuta(photoFile.getAbsolutePath());
                                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    Uri photoURI = FileProvider.getUriForFile(ActivityWeeklyReport.this, "com.renrefen.seventyeight.fileprovider", photoFile);
                                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                    startActivityForResult(cameraIntent, CAMERA_REQUEST_FOTO);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    llbaseplano.addView(ivAux);
                    llImagenesPlanos.addView(llauxroot);
                }
                // A photo that came back before the plans had loaded goes to its plan now.
                if (imActual != null && imActual.getImagen() != null) {
                    // The intent is not read on this path, so null is passed; the thumbnail is
                    // decoded again from the saved path.
                    onActivityResult(CAMERA_REQUEST_FOTO, RESULT_OK, null);
                }

            }
            // Dismissed whether or not loading failed.
            dialog1.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog1 = ProgressDialog.show(ActivityWeeklyReport.this, "", "Cargando datos...", true);
        }
    }

    private class HiloEnviarDatos extends AsyncTask<Integer, Integer, Integer> {
        boolean error = false;

        @Override
        protected Integer doInBackground(Integer... integers) {
            try {
                // Return values of these Manejador calls are not checked. Only an exception counts
                // as failure, and it stops the remaining steps, including the confirmation.
                for(AvanceObra a : listaAvances) {
                    Manejador.actualizaAvanceWR(a.getId(), a.getPorcentaje());
                }
                for(int i=0; i<listaRutasImagenes.length; i++) {
                    if(listaRutasImagenes[i]!=null) {
                        if (!listaRutasImagenes[i].equals("")) {
                            // The photo in slot i goes with plan i's id, which relies on
                            // listaRutasImagenes and listaPlanos sharing the plan index.
                            Manejador.uploadFotoWR(listaRutasImagenes[i], listaPlanos.get(i).getId());
                        }
                    }
                }
                // Runs only after every percentage and photo call returned without throwing.
                Manejador.confirmaWeekly(idProyecto);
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
                Toast.makeText(ActivityWeeklyReport.this, "Error al obtener los datos", Toast.LENGTH_LONG).show();
            } else {
                // The activity stays open after success, unlike ActivityTrabajadores.
                Toast.makeText(ActivityWeeklyReport.this, "Datos enviados con éxito", Toast.LENGTH_LONG).show();
            }
            dialog2.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog2 = ProgressDialog.show(ActivityWeeklyReport.this, "", "Cargando datos...", true);
        }
    }
}
