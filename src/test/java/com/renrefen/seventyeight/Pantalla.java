package com.renrefen.seventyeight;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import firma.ServidorFirma;

import static org.robolectric.Shadows.shadowOf;

/** The host's part for the tests and the start example: server, Firebase provider, looper. */
public class Pantalla {

    public static ServidorFirma iniciar() throws Exception {
        ServidorFirma servidor = ServidorFirma.iniciar(0);
        System.setProperty("seventyeight.server", servidor.direccion());
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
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
}
