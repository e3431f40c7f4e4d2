package com.renrefen.seventyeight;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import firma.ServidorFirma;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The host's part for the tests and the start example (server, Firebase provider, looper), and the tests' shared steps. */
public class Pantalla {
    static final String VACIO = "Por favor, rellene todos los campos";
    static final String NUMERO = "El campo total solo puede ser un número";

    public static ServidorFirma iniciar() throws Exception {
        ServidorFirma servidor = ServidorFirma.iniciar(0);
        System.setProperty("seventyeight.server", servidor.direccion());
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // FileProvider keeps its roots in a static cache; each test has its own external files dir.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        return servidor;
    }

    /** Runs the main looper until the condition holds (AsyncTasks work on their own threads). */
    public static void esperar(Callable<Boolean> condicion) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("La condición no se cumplió a tiempo");
    }

    /** Every text on the activity's screen, one per line. */
    public static String textos(Activity activity) {
        StringBuilder sb = new StringBuilder();
        recorrer(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void recorrer(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            CharSequence texto = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (texto != null && texto.length() > 0) {
                sb.append(texto).append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                recorrer(g.getChildAt(i), sb);
            }
        }
    }

    /** LogIn with these credentials, "Entrar" pressed; returns once it finishes or shows a toast. */
    public static LogIn entrar(String email, String pass) throws Exception {
        LogIn login = Robolectric.buildActivity(LogIn.class).setup().get();
        escribir(login, R.id.etLoginEmail, email);
        escribir(login, R.id.etLoginPassword, pass);
        Toast antes = ShadowToast.getLatestToast();
        login.findViewById(R.id.btnLoginEntrar).performClick();
        esperarFin(login, antes);
        return login;
    }

    /** Runs the looper until the activity finishes or shows a toast other than antes (null: any toast). */
    public static void esperarFin(final Activity a, final Toast antes) throws Exception {
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                Toast ultimo = ShadowToast.getLatestToast();
                return a.isFinishing() || (ultimo != null && ultimo != antes);
            }
        });
    }

    /** LogIn as Ana, then MainActivity from the intent LogIn started (with nothing started yet). */
    public static MainActivity abrirMain() throws Exception {
        LogIn login = entrar("ana@seventyeight.es", "ana1234");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, siguiente(login)).setup().get();
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    public static void pulsarCajon(Activity main, int posicion) {
        ((ListView) main.findViewById(R.id.lvDrawer)).performItemClick(null, posicion, posicion);
    }

    /** Project row of the showing list, then the dialog's "Si": the intent of the screen it opens. */
    public static Intent abrirProyecto(Activity main, int fila) {
        ((ListView) main.findViewById(R.id.lvProyectos)).performItemClick(null, fila, fila);
        pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
        return siguiente(main);
    }

    /** A button of the showing support AlertDialog (not in ShadowAlertDialog). */
    public static void pulsarDialogo(int boton) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Every start is in this queue, for a result or not.
    public static Intent siguiente(Activity a) {
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    public static void pulsar(Activity a, int id) {
        pulsar(a.getWindow().getDecorView(), id);
    }

    public static void pulsar(View padre, int id) {
        padre.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void escribir(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    /** After a photo button: the "camera" writes the photo and answers RESULT_OK. */
    public static File fotografiar(Activity a) throws Exception {
        Intent camara = siguiente(a);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
        File ultimo = escribirFoto(a);
        shadowOf(a).receiveResult(camara, Activity.RESULT_OK, null);
        return ultimo;
    }

    /**
     * After a photo button, as on a device short of memory: the system destroys the activity while
     * the camera is in front, makes it anew from its saved state, and the photo's RESULT_OK comes
     * before the tasks that its onCreate started have run. Returns once the latest dialog is gone.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T fotografiarRecreada(ActivityController<T> c) throws Exception {
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, siguiente(c.get()).getAction());
        Bundle estado = new Bundle();
        c.pause().stop().saveInstanceState(estado).destroy();
        ArrayList<Runnable> tareas = retenerTareas();
        ActivityController<T> nueva = Robolectric.buildActivity((Class<T>) c.get().getClass(), c.getIntent())
                .create(estado).start().restoreInstanceState(estado).postCreate(estado);
        escribirFoto(nueva.get());
        shadowOf(nueva.get()).callOnActivityResult(1, Activity.RESULT_OK, null);
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable r : tareas) AsyncTask.SERIAL_EXECUTOR.execute(r);
        nueva.resume().visible();
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return nueva.get();
    }

    /** From here on AsyncTasks wait in the list that this returns, instead of running. */
    static ArrayList<Runnable> retenerTareas() {
        final ArrayList<Runnable> tareas = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable r) {
                tareas.add(r);
            }
        });
        return tareas;
    }

    // The "camera" writes a JPEG to the file the app made for it (the newest in Pictures).
    private static File escribirFoto(Activity a) throws Exception {
        File[] ficheros = a.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        File ultimo = ficheros[0];
        for (File f : ficheros) {
            if (f.lastModified() > ultimo.lastModified()) ultimo = f;
        }
        FileOutputStream out = new FileOutputStream(ultimo);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return ultimo;
    }

    /** Runs the looper until the latest toast says texto, then forgets the toasts. */
    public static void esperarToast(final String texto) throws Exception {
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                return texto.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        ShadowToast.reset();
    }

    // Points Manejador at a closed port on localhost.
    public static void sinServidor() throws Exception {
        ServerSocket s = new ServerSocket(0);
        s.close();
        System.setProperty("seventyeight.server", "http://localhost:" + s.getLocalPort() + "/");
    }

    // Ana logs in and opens drawer item cajon: the fragment's view with its projects.
    static View fragmento(int cajon) throws Exception {
        MainActivity main = abrirMain();
        pulsarCajon(main, cajon);
        shadowOf(Looper.getMainLooper()).idle();
        View f = main.getSupportFragmentManager().findFragmentById(R.id.mainLayout).getView();
        filas((ListView) f.findViewById(R.id.lvProyectos), 3);
        return f;
    }

    // Project 1, "Si": the list screen (tickets or mileage), once it shows Ana's two entries.
    static <T extends Activity> ActivityController<T> lista(Class<T> clase, int cajon, int id) throws Exception {
        View f = fragmento(cajon);
        Intent intent = abrirProyecto((Activity) f.getContext(), 0);
        ActivityController<T> c = Robolectric.buildActivity(clase, intent).setup();
        filas((ListView) c.get().findViewById(id), 2);
        return c;
    }

    static Intent fila(Activity lista, int id, int fila) {
        ((ListView) lista.findViewById(id)).performItemClick(null, fila, fila);
        return siguiente(lista);
    }

    // The user comes back to the list: onResume reloads it.
    static void volver(ActivityController<?> c, int id, int n) throws Exception {
        c.pause().resume();
        filas((ListView) c.get().findViewById(id), n);
    }

    static void filas(final ListView lv, final int n) throws Exception {
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                return lv.getAdapter() != null && lv.getAdapter().getCount() == n;
            }
        });
    }

    // Waits until the screen's data has loaded into the field.
    static <T extends Activity> T cargado(final T a, final int id, final String texto) throws Exception {
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                return ((EditText) a.findViewById(id)).getText().toString().equals(texto);
            }
        });
        return a;
    }

    static void rechaza(Activity a, int id, String aviso) {
        pulsar(a, id);
        assertEquals(aviso, ShadowToast.getTextOfLatestToast());
    }

    static Intent extras() {
        return new Intent().putExtra("idproyecto", "1").putExtra("idusuario", "1")
                .putExtra("idticket", "1").putExtra("idkilometraje", "1");
    }
}
