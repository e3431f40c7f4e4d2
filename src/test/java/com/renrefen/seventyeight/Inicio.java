package com.renrefen.seventyeight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import firma.ServidorFirma;

/**
 * Start example (not a test): starts the replacement server on port 8078, does Android's part
 * (the app, its Firebase provider, LogIn started, the looper run) and prints what the screen shows.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Inicio {

    @Test
    public void iniciar() throws Exception {
        ServidorFirma servidor = ServidorFirma.iniciar(8078);
        System.setProperty("seventyeight.server", servidor.direccion());
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class);
        LogIn login = Robolectric.buildActivity(LogIn.class).setup().get();
        Pantalla.esperar(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return true;
            }
        });
        System.out.println("== LogIn ==\n" + Pantalla.textos(login));
        servidor.parar();
    }
}
