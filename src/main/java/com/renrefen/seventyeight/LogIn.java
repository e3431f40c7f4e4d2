/*
 * Signs the user in and opens MainActivity. On start it asks for camera permission, or for storage
 * permission if camera is already granted. If a user, password and user id are all stored in the
 * default shared preferences, it logs in at once without input. Otherwise the button sends the
 * typed email and password. Both paths run Hilo, which reads the activity fields user and pass, so
 * those must be set before execute.
 */
package com.renrefen.seventyeight;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.renrefen.seventyeight.entidades.MarshMallowPermission;
import com.renrefen.seventyeight.manejadores.Manejador;

public class LogIn extends AppCompatActivity {
    private EditText etEmail;
    private EditText etPassword;
    private String user;
    private String pass;
    private String idusuario;
    private Button btnEntrar;
    private ProgressDialog dialog;
    private SharedPreferences prefs;
    private MarshMallowPermission marshMallowPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_in);

        marshMallowPermission=new MarshMallowPermission(this);

        etEmail=(EditText) findViewById(R.id.etLoginEmail);
        etPassword=(EditText) findViewById(R.id.etLoginPassword);

        prefs= PreferenceManager.getDefaultSharedPreferences(this);

        // Only one permission request is made per launch; storage is asked for only once camera
        // has been granted.
        if(!marshMallowPermission.checkPermissionForCamera()){
            marshMallowPermission.requestPermissionForCamera();
        }else if(!marshMallowPermission.checkPermissionForExternalStorage()){
            marshMallowPermission.requestPermissionForExternalStorage();
        }

        user=prefs.getString("user","");
        pass=prefs.getString("pass","");
        idusuario=prefs.getString("idusuario","");



        // Auto-login needs all three values. idusuario is written only after a successful login,
        // and a rejected login blanks user and pass, so a rejected login is not retried on the
        // next launch.
        if(!user.equals("")&&!pass.equals("")&&!idusuario.equals("")){

            new Hilo().execute();

        }

        btnEntrar=(Button) findViewById(R.id.btnLoginEntrar);
        btnEntrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                user=etEmail.getText().toString();
                pass=etPassword.getText().toString();

                // Only emptiness is checked here; the credentials are validated by the server
                // response.
                if (!user.equals("") && !pass.equals("")) {

                    new Hilo().execute();

                }else{
                    Toast.makeText(LogIn.this,"Los campos de email y contraseña no pueden estar vacíos",Toast.LENGTH_LONG).show();
                }

            }

        });

    }

    public class Hilo extends AsyncTask<Integer,Integer,Integer>{

        private boolean error;
        private String[] respuesta;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog= ProgressDialog.show(LogIn.this,"","Iniciando sesión...",true);
            // Cancelling the progress dialog closes the activity, but it does not stop the
            // background call.
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            error=false;
            respuesta=null;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                // A response array whose first element is "-1" means the credentials were
                // rejected. Otherwise element 0 is stored as "tipo" and element 2 as "idusuario".
                respuesta= Manejador.logIn(user,pass);
            } catch (Exception e) {
                error=true;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            dialog.dismiss();
            if(!error){
                if(respuesta[0].equals("-1")){
                    Toast.makeText(LogIn.this,"Email o contraseña incorrectos.",Toast.LENGTH_LONG).show();
                    // Clearing the stored credentials stops the auto-login path from firing again
                    // with bad values.
                    prefs.edit().putString("user","").apply();
                    prefs.edit().putString("pass","").apply();
                }else{
                    // These stored values are what the auto-login check in onCreate reads on the
                    // next launch.
                    prefs.edit().putString("user",user).apply();
                    prefs.edit().putString("pass",pass).apply();
                    prefs.edit().putString("tipo", respuesta[0]).apply();
                    prefs.edit().putString("idusuario",respuesta[2]).apply();

                    Intent intent= new Intent(LogIn.this,MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }else{
                Toast.makeText(LogIn.this,"Error cargando datos",Toast.LENGTH_LONG).show();
            }
        }
    }

}
