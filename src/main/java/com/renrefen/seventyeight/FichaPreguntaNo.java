/*
 * Shows one question received through intent extras: its notes in an editable field and its photo,
 * which is decoded from a local file when one exists at the stored path and is otherwise
 * downloaded by treating the same string as a URL in HiloCogerFotos. The full bitmap is held in
 * bmFoto, which onCreate, the download task and the click listeners all share. A thumbnail is
 * shown, and tapping it opens dialogFoto. The save button writes the edited notes through
 * PersonalDbHelper and returns the spinner position. The other button returns the question
 * position, and back or home cancel.
 */
package com.renrefen.seventyeight;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.renrefen.seventyeight.databases.PersonalDbHelper;
import com.renrefen.seventyeight.entidades.CheckNetwork;
import com.renrefen.seventyeight.entidades.MarshMallowPermission;
import com.renrefen.seventyeight.entidades.Pregunta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FichaPreguntaNo extends AppCompatActivity {

    private Pregunta mPregunta;
    private EditText etNota;
    private Button btnNota;
    private Button btnTodo;
    private int posicionSpinner;
    private PersonalDbHelper dbHelper;
    private ImageView ivFoto;
    private Bitmap bmFoto;
    private ProgressDialog dialog;
    private ProgressDialog dialog2;
    private MarshMallowPermission marshMallowPermission;
    private int posicionPregunta;
    private int tipo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ficha_pregunta_no);

        Bundle extra = getIntent().getExtras();
        // The launching intent must carry all of these extras; the question type arrives under the
        // key "idtipo" and is kept in tipo for the database update.
        mPregunta = (Pregunta) extra.getSerializable("pregunta");
        Log.d("pregunta", mPregunta.toString());
        posicionSpinner = extra.getInt("posicionSpinner");
        posicionPregunta = extra.getInt("posicionPregunta");
        tipo = extra.getInt("idtipo");

        marshMallowPermission=new MarshMallowPermission(this);

        etNota = (EditText) findViewById(R.id.etFichaPreguntaNota);
        btnNota = (Button) findViewById(R.id.btnFichaPreguntaGuardarNota);
        ivFoto = (ImageView) findViewById(R.id.ivFichaPreguntaFoto);
        btnTodo=(Button) findViewById(R.id.btnFichaPreguntaCambiarTodo);

        etNota.setText(mPregunta.getNotas());

        // The photo string is first tried as a file path; if no file exists there or decoding
        // fails, bmFoto stays null and the else branch below treats the string as a URL.
        File imgFile = new File(mPregunta.getFoto());

        if(imgFile.exists()){

            bmFoto = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

        }

        if (bmFoto != null) {
            // The thumbnail is forced to 300x250 whatever the aspect ratio, while the unscaled
            // bitmap stays in bmFoto for the full-size dialog.
            ivFoto.setImageBitmap(Bitmap.createScaledBitmap(bmFoto, 300, 250, false));
            ivFoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogFoto(bmFoto);
                }
            });

        } else {
            if (CheckNetwork.isInternetAvailable(this)) {
                new HiloCogerFotos().execute();
            } else {
                Toast.makeText(this, "No tiene conexión a internet para cargar la foto", Toast.LENGTH_LONG).show();
            }
        }


        btnNota.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The notes are copied into the question before the update, the question is
                // updated by its id together with tipo, and the helper is closed before the
                // activity finishes with posicionSpinner in the result.
                mPregunta.setNotas(etNota.getText().toString());
                dbHelper = new PersonalDbHelper(FichaPreguntaNo.this);
                dbHelper.modificarPreguntaByIdPregunta(mPregunta,tipo);
                dbHelper.close();
                Intent intent = new Intent();
                intent.putExtra("posicionSpinner", posicionSpinner);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        btnTodo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the save button, this finishes with RESULT_OK, but it sends
                // posicionPregunta instead of posicionSpinner and saves nothing.
                Intent intent = new Intent();
                intent.putExtra("posicionPregunta", posicionPregunta);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

    }


    /**
     * Runs getImagen off the main thread, because it does network I/O. The result lands in the
     * shared bmFoto, and onPostExecute then either shows the result on the UI thread or hides the
     * image view.
     */
    private class HiloCogerFotos extends AsyncTask<Integer, Integer, Integer> {

        /**
         * Set only if getImagen throws something it does not catch itself, since it turns an
         * IOException into a null return.
         */
        boolean error = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog2 = ProgressDialog.show(FichaPreguntaNo.this, "", "Cargando datos...", true);

        }

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                bmFoto = getImagen(mPregunta.getFoto());
            } catch (Exception e) {
                e.printStackTrace();
                error = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {

            super.onPostExecute(integer);
            // Whether or not an error occurred, a null bitmap hides the image view. With error set
            // and a bitmap somehow present, the view is left unchanged.
            if (error) {
                if (bmFoto == null) {
                    ivFoto.setVisibility(View.GONE);
                    Log.d("ALIOT", "FOTO ES NULL");
                }
            } else if (bmFoto == null) {
                ivFoto.setVisibility(View.GONE);
                Log.d("ALIOT", "FOTO ES NULL");
            } else {
                ivFoto.setImageBitmap(Bitmap.createScaledBitmap(bmFoto, 300, 250, false));
                ivFoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogFoto(bmFoto);
                    }
                });
            }
            dialog2.dismiss();
        }
    }

    /**
     * Returns null for a null or empty url, when an IOException occurs, or when the downloaded
     * bytes do not decode as an image (decodeStream returns null). Otherwise it returns the
     * decoded bitmap from a single HTTP GET.
     */
    public Bitmap getImagen(String url) {

        Bitmap bm = null;
        Log.d("ALIOT", url);
        try {
            if (url != null) {
                if (!url.equals("")) {
                    URL imageUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                    conn.connect();
                    InputStream in = conn.getInputStream();
                    bm = BitmapFactory.decodeStream(in);
                    in.close();
                    conn.disconnect();

                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return bm;
    }


    private void dialogFoto(Bitmap foto) {

        final Dialog dialog = new Dialog(this);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        ImageView image = new ImageView(this);

        Bitmap pic = foto;

        // A bitmap wider than it is tall is rotated 90 degrees, so the dialog always gets a
        // portrait bitmap.
        if (pic.getWidth() > pic.getHeight()) {
            Matrix mat = new Matrix();
            mat.postRotate(90);
            pic = Bitmap.createBitmap(pic, 0, 0, pic.getWidth(), pic.getHeight(), mat, true);
        }

        Display display = this.getWindowManager().getDefaultDisplay();

        // The raw display size is the bound the photo is shrunk to fit.
        int width = display.getWidth();  // deprecated
        int height = display.getHeight();  // deprecated

        int fw = pic.getWidth();
        int fh = pic.getHeight();


        // Each pass cuts both sides to 80% with integer truncation until both fit. For example,
        // 3000x4000 on a 1080x1920 screen goes to 2400x3200, then 1920x2560, 1536x2048, 1228x1638
        // and finally 982x1310, where the loop stops.
        while(fw>width||fh>height){
            fw=fw*80/100;
            fh=fh*80/100;
        }

        pic=Bitmap.createScaledBitmap(pic,fw,fh,false);

        image.setImageBitmap(pic);
        // Tapping the enlarged image closes the dialog.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(image);
        dialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loading dialog is dismissed here in case the activity is destroyed while the
        // download is still running.
        if (dialog2 != null && dialog2.isShowing()) {
            dialog2.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back and the home button both report RESULT_CANCELED, so nothing is saved through these
        // paths.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
