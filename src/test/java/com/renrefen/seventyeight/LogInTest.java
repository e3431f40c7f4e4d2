package com.renrefen.seventyeight;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.renrefen.seventyeight.fragmentos.FragmentoPrincipal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import firma.ServidorFirma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogInTest {
    private ServidorFirma servidor;

    @Before
    public void setUp() throws Exception {
        servidor = Pantalla.iniciar();
    }

    @After
    public void tearDown() {
        servidor.parar();
    }

    @Test
    public void credencialesCorrectasAbrenMainActivity() throws Exception {
        final LogIn login = Robolectric.buildActivity(LogIn.class).setup().get();
        System.out.println(Pantalla.textos(login));
        ((EditText) login.findViewById(R.id.etLoginEmail)).setText("ana@seventyeight.es");
        ((EditText) login.findViewById(R.id.etLoginPassword)).setText("ana1234");
        login.findViewById(R.id.btnLoginEntrar).performClick();
        Pantalla.esperar(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing() || ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        Intent siguiente = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), siguiente.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, siguiente).setup().get();
        System.out.println(Pantalla.textos(main));
        ListView lvDrawer = (ListView) main.findViewById(R.id.lvDrawer);
        assertEquals(7, lvDrawer.getAdapter().getCount());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainLayout) instanceof FragmentoPrincipal);
    }
}
