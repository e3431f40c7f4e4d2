/*
 * Lets a user answer a project's questions type by type, attach a plan and a photo to "no"
 * answers, and send the whole set. HiloCogerDatos fills listaTipos, listaFotosPlanos and
 * listaPlanos, and on a first visit seeds the local database. The spinner then drives cargarLista,
 * which reads the selected type's questions into listaPreguntas and the adapter. The public
 * callbacks take a row position into listaPreguntas and write each answer to the database at once.
 * Hilo reads every stored question back, uploads it, closes the audit with a tipo chosen from
 * estado and preauditoria, and only then clears the local rows.
 */
package com.renrefen.seventyeight;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.renrefen.seventyeight.adaptadores.AdaptadorPreguntas;
import com.renrefen.seventyeight.adaptadores.GridViewAdapter;
import com.renrefen.seventyeight.databases.PersonalDbHelper;
import com.renrefen.seventyeight.entidades.Foto;
import com.renrefen.seventyeight.entidades.MarshMallowPermission;
import com.renrefen.seventyeight.entidades.Pregunta;
import com.renrefen.seventyeight.entidades.Proyecto;
import com.renrefen.seventyeight.entidades.Tipo;
import com.renrefen.seventyeight.manejadores.Manejador;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Audit, pre-audit (estado 0) or review (estado 1) of one project. Questions and plans are kept
 * in PersonalDbHelper until the send succeeds, so unsent answers survive leaving the screen.
 */
public class ActivityPreguntas extends AppCompatActivity {

    /**
     * Request codes told apart in onActivityResult; the camera code is matched before resultCode
     * is checked, while the other two need RESULT_OK and non-null data.
     */
    private final int CAMERA_REQUEST_FOTO = 1;
    private final int REQUEST_FICHA = 2;
    private final int REQUEST_NUEVA_PREGUNTA = 3;

    /**
     * Arrives as a Serializable extra; its estado decides whether Hilo sends a revision.
     */
    private Proyecto proyecto;
    private int idProyecto;
    /**
     * From the preauditoria extra, false when absent; it only matters when estado is not 1.
     */
    private boolean preauditoria;

    private Spinner spTipos;
    private ListView lvPreguntas;
    private Button btnEnviar;
    private ProgressDialog dialog;

    /**
     * Types in spinner order, so a spinner position indexes this list directly.
     */
    private ArrayList<Tipo> listaTipos;
    private ArrayList<Pregunta> listaPreguntas;
    /**
     * Plan ids and urls from the server; seleccionadoPlano uses the chosen plan position as an
     * index here, guarded by size.
     */
    private ArrayList<Foto> listaFotosPlanos;
    /**
     * Plan images read back from the local database for the plan dialog; a null or empty list
     * sends the question straight to the camera.
     */
    private ArrayList<Bitmap> listaPlanos;
    private AdaptadorPreguntas adaptador;
    private PersonalDbHelper dbHelper;
    private MarshMallowPermission marshMallowPermission;

    // Question waiting for the camera and the file the camera writes into
    private Pregunta preguntaFoto;
    /**
     * Absolute path of the file the camera writes to; it is saved with preguntaFoto because the
     * activity can be recreated while the camera app is in front.
     */
    private String mCurrentPhotoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preguntas);

        proyecto = (Proyecto) getIntent().getExtras().getSerializable("proyecto");
        idProyecto = proyecto.getId();
        preauditoria = getIntent().getBooleanExtra("preauditoria", false);
        // Restores the pending camera target after recreation, so onActivityResult can still
        // attach the photo.
        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString("fotopath");
            preguntaFoto = (Pregunta) savedInstanceState.getSerializable("preguntafoto");
        }

        dbHelper = new PersonalDbHelper(this);
        marshMallowPermission = new MarshMallowPermission(this);

        spTipos = (Spinner) findViewById(R.id.spPreguntasTipo);
        lvPreguntas = (ListView) findViewById(R.id.lvPreguntas);
        btnEnviar = (Button) findViewById(R.id.btnPreguntasEnviar);
        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Hilo().execute();
            }
        });

        // The spinner gets its adapter and listener only when this task succeeds, so no question
        // list appears before that.
        new HiloCogerDatos().execute();
    }

    /**
     * Shows the questions of the type at spinner position posicion, read from the local database.
     */
    private void cargarLista(int posicion) {
        // Ignores positions outside the loaded types; for example, ActivityNuevaPregunta returning
        // its placeholder position 0 becomes -1 in onActivityResult and returns here.
        if (listaTipos == null || posicion < 0 || posicion >= listaTipos.size()) return;
        // Reads from the database on every call, so answers saved through guardarRespuesta
        // reappear when the type is selected again.
        listaPreguntas = dbHelper.getPreguntasByIdTipo(listaTipos.get(posicion).getId(), idProyecto);
        adaptador = new AdaptadorPreguntas(this, R.layout.fila_preguntas, listaPreguntas);
        lvPreguntas.setAdapter(adaptador);
    }

    /**
     * Shared by the three answer callbacks: it stores the code on the in-memory question, writes
     * it to the database and redraws the list. pinchadoSi stores 1, apretadoNa stores 2 and
     * elegirPlano stores 0.
     */
    private void guardarRespuesta(int posicion, int respuesta) {
        Pregunta p = listaPreguntas.get(posicion);
        p.setRespuesta(respuesta);
        // The row is written under its own type id, the same key cargarLista reads by.
        dbHelper.modificarPreguntaByIdPregunta(p, p.getIdTipo());
        adaptador.notifyDataSetChanged();
    }

    public void pinchadoSi(int posicion) {
        guardarRespuesta(posicion, 1);
    }

    public void apretadoNa(int posicion) {
        guardarRespuesta(posicion, 2);
    }

    /**
     * "No": a fixed question files a new non-fixed question with its name; a non-fixed one
     * asks for a plan and then a photo.
     */
    public void elegirPlano(int posicion) {
        // The 0 answer is saved before either branch, so it is kept even if the user backs out of
        // the next screen or the camera.
        guardarRespuesta(posicion, 0);
        Pregunta p = listaPreguntas.get(posicion);
        if (p.getFija() == 1) {
            Intent intent = new Intent(this, ActivityNuevaPregunta.class);
            intent.putExtra("listatipos", listaTipos);
            // ActivityNuevaPregunta's spinner has a placeholder at position 0
            intent.putExtra("posicionSpinner", spTipos.getSelectedItemPosition() + 1);
            intent.putExtra("nombrepasado", p.getNombre());
            intent.putExtra("idproyecto", idProyecto);
            startActivityForResult(intent, REQUEST_NUEVA_PREGUNTA);
        } else {
            sacarDialogoPlanos(posicion);
        }
    }

    private void sacarDialogoPlanos(int posicion) {
        // With no plan images the dialog is skipped and the camera opens directly for this
        // question.
        if (listaPlanos == null || listaPlanos.isEmpty()) {
            hacerFoto(listaPreguntas.get(posicion));
            return;
        }
        Dialog dialogoPlanos = new Dialog(this);
        dialogoPlanos.setTitle("Seleccione un plano");
        dialogoPlanos.setContentView(R.layout.dialogo_planos);
        GridView gvPlanos = (GridView) dialogoPlanos.findViewById(R.id.gvDialogoPlanos);
        // The question position goes into the adapter together with the dialog; seleccionadoPlano
        // takes a plan position and this question position.
        gvPlanos.setAdapter(new GridViewAdapter(this, R.layout.fila_dialogo_plano, listaPlanos, posicion, dialogoPlanos));
        dialogoPlanos.show();
    }

    public void seleccionadoPlano(int posicionPlano, int posicionPregunta) {
        Pregunta p = listaPreguntas.get(posicionPregunta);
        // Without a matching entry the question keeps its previous plan; the row is saved and the
        // camera opened either way.
        if (listaFotosPlanos != null && posicionPlano < listaFotosPlanos.size()) {
            p.setIdplano(listaFotosPlanos.get(posicionPlano).getId());
            p.setPlano(listaFotosPlanos.get(posicionPlano).getUrl());
        }
        dbHelper.modificarPreguntaByIdPregunta(p, p.getIdTipo());
        hacerFoto(p);
    }

    private void hacerFoto(Pregunta p) {
        // Same order as ActivityNuevoTicket: one permission is requested per tap
        if (marshMallowPermission.checkPermissionForExternalStorage() && marshMallowPermission.checkPermissionForCamera()) {
            try {
                File photoFile = createImageFile();
                // Path and question are stored before the camera starts, because onActivityResult
                // reads both.
                mCurrentPhotoPath = photoFile.getAbsolutePath();
                preguntaFoto = p;
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The authority must match the app's declared FileProvider, or getUriForFile
                // throws.
                Uri photoURI = FileProvider.getUriForFile(ActivityPreguntas.this,
                        "com.renrefen.seventyeight.fileprovider",
                        photoFile);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(cameraIntent, CAMERA_REQUEST_FOTO);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Camera is asked first and storage only once camera is granted; nothing resumes the
            // capture, so the user taps again after granting.
            if (!marshMallowPermission.checkPermissionForCamera()) {
                marshMallowPermission.requestPermissionForCamera();
            } else if (!marshMallowPermission.checkPermissionForExternalStorage()) {
                marshMallowPermission.requestPermissionForExternalStorage();
            }
        }
    }

    private File createImageFile() throws IOException {
        // createTempFile adds a random part after this prefix, so two photos in the same second
        // still get different files in the app's own pictures directory.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    public void apretadoFlecha(int posicion) {
        Pregunta p = listaPreguntas.get(posicion);
        Intent intent = new Intent(this, FichaPreguntaNo.class);
        intent.putExtra("pregunta", p);
        // The spinner position and row position go along with the question; FichaPreguntaNo can
        // send posicionPregunta back to redo plan and photo.
        intent.putExtra("posicionSpinner", spTipos.getSelectedItemPosition());
        intent.putExtra("posicionPregunta", posicion);
        intent.putExtra("idtipo", p.getIdTipo());
        startActivityForResult(intent, REQUEST_FICHA);
    }

    public void pinchadoDocumento(String url) {
        // Any app that handles ACTION_VIEW for the url can open it; without one the user gets a
        // Toast instead of a crash.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No hay ninguna aplicación para abrir el documento", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handled whatever data holds, since with EXTRA_OUTPUT the photo is in the file and the
        // returned Intent can be null.
        if (requestCode == CAMERA_REQUEST_FOTO) {
            if (resultCode == RESULT_OK && preguntaFoto != null) {
                // reescalar la foto y sobrescribir el fichero
                Bitmap b = ActivityWeeklyReport.getThumbnailBitmap(mCurrentPhotoPath, 800);
                // If decoding fails, the camera's original file is kept and still attached.
                if (b != null) {
                    // The image is forced to 600x800 regardless of its aspect ratio, then written
                    // as JPEG quality 70 over the camera's file.
                    Bitmap out = Bitmap.createScaledBitmap(b, 600, 800, false);
                    try {
                        FileOutputStream fOut = new FileOutputStream(mCurrentPhotoPath);
                        out.compress(Bitmap.CompressFormat.JPEG, 70, fOut);
                        fOut.flush();
                        fOut.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // The path is stored even if rewriting failed; Hilo later uploads whatever file is
                // there.
                preguntaFoto.setFoto(mCurrentPhotoPath);
                dbHelper.modificarPreguntaByIdPregunta(preguntaFoto, preguntaFoto.getIdTipo());
                if (adaptador != null) adaptador.notifyDataSetChanged();
            }
        } else if (resultCode == RESULT_OK && data != null) {
            // Only results carrying posicionPregunta redo plan and photo; other REQUEST_FICHA
            // results fall through to the spinner branch when they carry posicionSpinner.
            if (requestCode == REQUEST_FICHA && data.hasExtra("posicionPregunta")) {
                // "cambiar todo": plan and photo again
                sacarDialogoPlanos(data.getIntExtra("posicionPregunta", 0));
            } else if (data.hasExtra("posicionSpinner")) {
                int posicion = data.getIntExtra("posicionSpinner", 0);
                // ActivityNuevaPregunta returns its own spinner position, one past ours
                if (requestCode == REQUEST_NUEVA_PREGUNTA) posicion--;
                spTipos.setSelection(posicion);
                // Called directly because setSelection to the already selected position does not
                // fire onItemSelected, and a newly filed question must still appear.
                cargarLista(posicion);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("fotopath", mCurrentPhotoPath);
        outState.putSerializable("preguntafoto", preguntaFoto);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dbHelper.close();
    }

    /**
     * Blocking download on the calling thread, called from HiloCogerDatos.doInBackground. It
     * returns null for a null or empty url, on an IOException, or when the data cannot be decoded.
     */
    public Bitmap getImagen(String url) {
        Bitmap bm = null;
        if (url != null && !url.equals("")) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.connect();
                InputStream in = conn.getInputStream();
                bm = BitmapFactory.decodeStream(in);
                in.close();
                conn.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bm;
    }

    /**
     * Loads types and plan ids from the server. Questions and plan images come from the server
     * only when the project has no rows in the local database yet.
     */
    private class HiloCogerDatos extends AsyncTask<Integer, Integer, Integer> {

        /**
         * Set on any exception, including the one thrown when a plan image fails to download.
         */
        boolean error = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(ActivityPreguntas.this, "", "Cargando datos...", true);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                // Types and plan ids are fetched on every visit; only questions and plan images
                // are kept locally.
                listaTipos = Manejador.getTipos(idProyecto);
                listaFotosPlanos = Manejador.getPlanos(idProyecto);
                // No local rows for the project means the server copy is used; otherwise the
                // stored, possibly unsent answers are kept.
                if (dbHelper.getPreguntasByProyecto(idProyecto).isEmpty()) {
                    ArrayList<Pregunta> preguntas = Manejador.getPreguntas(idProyecto);
                    ArrayList<Bitmap> bitmaps = new ArrayList<>();
                    for (Foto f : listaFotosPlanos) {
                        Bitmap b = getImagen(f.getUrl());
                        // One missing image stops the seeding before anything is stored, so the
                        // next visit tries again from scratch.
                        if (b == null) throw new Exception("No se pudo descargar el plano " + f.getUrl());
                        bitmaps.add(b);
                    }
                    // Nothing is stored until everything has been downloaded
                    dbHelper.deletePlanosProyecto(idProyecto);
                    for (Pregunta p : preguntas) {
                        // Tagged with this project so getPreguntasByProyecto finds them on the
                        // next visit and in Hilo.
                        p.setIdproyecto(idProyecto);
                        dbHelper.insertarSnag(p, p.getIdTipo());
                    }
                    for (Bitmap b : bitmaps) {
                        dbHelper.insertarPlano(b, idProyecto);
                    }
                }
                // Read from the database on every visit, so the dialog shows the stored images.
                listaPlanos = dbHelper.getPlanosByProyecto(idProyecto);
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
            // On error the spinner gets no adapter, so no questions are listed.
            if (error) {
                Toast.makeText(ActivityPreguntas.this, "Error al obtener los datos", Toast.LENGTH_LONG).show();
                return;
            }
            ArrayList<String> nombres = new ArrayList<>();
            for (Tipo t : listaTipos) {
                nombres.add(t.getNombre());
            }
            // Item order matches listaTipos, so spinner positions serve directly as cargarLista's
            // index.
            spTipos.setAdapter(new ArrayAdapter<String>(ActivityPreguntas.this, android.R.layout.simple_spinner_dropdown_item, nombres));
            // Once the adapter is set, the spinner's initial selection of position 0 fires
            // onItemSelected and loads the first type.
            spTipos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    cargarLista(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    /**
     * Sends every question of the project and its new photo, then closes the audit on the server.
     * The local rows are deleted only when everything went through.
     */
    private class Hilo extends AsyncTask<Integer, Integer, Integer> {

        boolean error = false;
        /**
         * Chosen on the UI thread before doInBackground sends it; estado 1 gives revision whatever
         * preauditoria holds.
         */
        String tipo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(ActivityPreguntas.this, "", "Enviando datos...", true);
            if (proyecto.getEstado() == 1) tipo = "revision";
            else if (preauditoria) tipo = "preauditoria";
            else tipo = "auditoria";
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                // Sends every stored question of the project, not only the shown type, and stops
                // at the first rejection.
                for (Pregunta p : dbHelper.getPreguntasByProyecto(idProyecto)) {
                    int id = Manejador.enviarPregunta(p, idProyecto);
                    if (id == -1) throw new Exception("Pregunta rechazada: " + p.getNombre());
                    // Example: if the server answers 57 and the stored idServidor differs, 57 is
                    // written to the row; a later retry that gets 57 again skips the write.
                    if (p.getIdServidor() != id) {
                        // a retry after a failure must update, not create again
                        p.setIdServidor(id);
                        dbHelper.modificarPreguntaByIdPregunta(p, p.getIdTipo());
                    }
                    // Only a path to an existing file is uploaded; questions with no photo, or
                    // whose file is gone, are sent without one.
                    if (p.getFoto() != null && new File(p.getFoto()).isFile()) {
                        if (Manejador.uploadFotoPregunta(p.getFoto(), id) == -1) {
                            throw new Exception("Foto rechazada: " + p.getFoto());
                        }
                    }
                }
                // The audit is closed only after every question and photo went through.
                if (Manejador.finalizarAuditoria(idProyecto, tipo) == -1) {
                    throw new Exception("Auditoría rechazada");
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
            dialog.dismiss();
            if (error) {
                Toast.makeText(ActivityPreguntas.this, "Error enviando datos", Toast.LENGTH_LONG).show();
            } else {
                // Clearing both tables makes the next visit seed again from the server.
                dbHelper.deleteSnagIdProyecto(idProyecto);
                dbHelper.deletePlanosProyecto(idProyecto);
                setResult(RESULT_OK);
                finish();
            }
        }
    }
}
