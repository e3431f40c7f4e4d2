/*
 * Robolectric tests of LogIn and MainActivity. They cover correct, empty and wrong credentials,
 * automatic entry with stored credentials, an unreachable server, each drawer entry and logging
 * out, checked through toasts, started intents and the default SharedPreferences. The last test
 * calls Manejador directly to pin down how each method reports an unknown id, a refusal or a
 * missing server: with -1 or with an exception.
 */
package com.renrefen.seventyeight;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.renrefen.seventyeight.fragmentos.FragmentoPrincipal;
import com.renrefen.seventyeight.fragmentos.FragmentoProyectos;
import com.renrefen.seventyeight.fragmentos.FragmentoProyectosInforme;
import com.renrefen.seventyeight.fragmentos.FragmentoProyectosKilometraje;
import com.renrefen.seventyeight.fragmentos.FragmentoProyectosTickets;
import com.renrefen.seventyeight.fragmentos.FragmentoProyectosTrabajadores;
import com.renrefen.seventyeight.fragmentos.FragmentoProyectosWeeklyReport;
import com.renrefen.seventyeight.manejadores.Manejador;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import firma.ServidorFirma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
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
    public void credencialesCorrectasGuardanYAbrenMainActivity() throws Exception {
        // Luis: tipo 1, idusuario 2, so a swapped field shows.
        LogIn login = Pantalla.entrar("luis@seventyeight.es", "luis1234");
        // A successful login shows no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
        assertEquals("luis@seventyeight.es", prefs().getString("user", ""));
        assertEquals("luis1234", prefs().getString("pass", ""));
        // ... and they stay out of the device's backups
        assertEquals(0, login.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
        // tipo and idusuario come from the server and are stored as strings.
        assertEquals("1", prefs().getString("tipo", ""));
        assertEquals("2", prefs().getString("idusuario", ""));
        Intent siguiente = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), siguiente.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, siguiente).setup().get();
        ListView lvDrawer = (ListView) main.findViewById(R.id.lvDrawer);
        // Seven drawer entries: positions 0 to 5 open the fragments listed in
        // cajonAbreCadaPantalla, and position 6 logs out.
        assertEquals(7, lvDrawer.getAdapter().getCount());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainLayout) instanceof FragmentoPrincipal);
        // The id saved at login reaches MainActivity through the intent LogIn started.
        assertEquals("2", main.getIdusuario());
    }

    @Test
    public void campoVacioMuestraToast() throws Exception {
        LogIn login = Pantalla.entrar("ana@seventyeight.es", "");
        assertEquals("Los campos de email y contraseña no pueden estar vacíos", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void credencialesIncorrectasBorranLasGuardadas() throws Exception {
        // The stale credentials make it visible that a failed login overwrites them.
        prefs().edit().putString("user", "viejo@seventyeight.es").putString("pass", "viejo").apply();
        LogIn login = Pantalla.entrar("ana@seventyeight.es", "mala");
        assertEquals("Email o contraseña incorrectos.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        // The default "x" tells an absent key from an empty value, so both keys must still exist
        // but hold "".
        assertEquals("", prefs().getString("user", "x"));
        assertEquals("", prefs().getString("pass", "x"));
    }

    @Test
    public void credencialesGuardadasEntranSolas() throws Exception {
        prefs().edit().putString("user", "ana@seventyeight.es").putString("pass", "ana1234")
                .putString("idusuario", "1").apply();
        LogIn login = Robolectric.buildActivity(LogIn.class).setup().get();
        // No fields are typed; the stored preferences alone must carry LogIn through to
        // MainActivity.
        Pantalla.esperarFin(login, null);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void servidorInalcanzableMuestraError() throws Exception {
        Pantalla.sinServidor();
        LogIn login = Pantalla.entrar("ana@seventyeight.es", "ana1234");
        assertEquals("Error cargando datos", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // A failed server call must leave no user saved.
        assertEquals("", prefs().getString("user", ""));
    }

    @Test
    public void cajonAbreCadaPantalla() throws Exception {
        final MainActivity main = Pantalla.abrirMain();
        Class<?>[] clases = {FragmentoProyectos.class, FragmentoProyectosTrabajadores.class,
                FragmentoProyectosInforme.class, FragmentoProyectosWeeklyReport.class,
                FragmentoProyectosTickets.class, FragmentoProyectosKilometraje.class};
        // clases follows the drawer order, so index i pairs each position with the fragment it
        // must show.
        for (int i = 0; i < clases.length; i++) {
            Pantalla.pulsarCajon(main, i);
            final Class<?> clase = clases[i];
            // The screen is there and shows Ana's three projects from the server.
            Pantalla.esperar(new Callable<Boolean>() {
                public Boolean call() {
                    Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.mainLayout);
                    if (!clase.isInstance(f) || f.getView() == null) {
                        return false;
                    }
                    ListView lv = (ListView) f.getView().findViewById(R.id.lvProyectos);
                    // Waits until the current fragment is the expected class and its list holds
                    // three rows, which also rules out the previous screen's list.
                    return lv.getAdapter() != null && lv.getAdapter().getCount() == 3;
                }
            });
        }
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void cerrarSesionBorraPreferenciasYVuelveALogIn() throws Exception {
        MainActivity main = Pantalla.abrirMain();
        Pantalla.pulsarCajon(main, 6);
        assertTrue(main.isFinishing());
        // Logging out clears every preference, not just the credentials.
        assertTrue(prefs().getAll().isEmpty());
        Intent siguiente = shadowOf(main).getNextStartedActivity();
        assertEquals(LogIn.class.getName(), siguiente.getComponent().getClassName());
        LogIn login = Robolectric.buildActivity(LogIn.class, siguiente).setup().get();
        assertTrue(Pantalla.textos(login).contains("Entrar"));
    }

    @Test
    public void manejadorRechazosYServidorInalcanzable() throws Exception {
        // Callers that test -1 get -1 back for an unknown id or user.
        assertEquals(-1, Manejador.borrarTickets("999"));
        assertEquals(-1, Manejador.enviarTickets("99"));
        // The empty description is accepted as an argument; only the unknown id 999 leads to -1.
        assertEquals(-1, Manejador.editarKilometraje("999", "01/01/2020", "", "10"));
        // Callers that only catch get an exception, for a refusal and for an unknown project (404).
        try {
            Manejador.editarTicket("1", "1", "01/01/2020", "Dietas", "c", "1", "d", "999", "0");
            // fail throws AssertionError, an Error rather than an Exception, so the catch below
            // does not swallow it when no exception is thrown.
            fail();
        } catch (Exception e) {
            // expected
        }
        try {
            Manejador.getTipos(99);
            fail();
        } catch (Exception e) {
            // expected
        }
        // From here on any call to the server fails, and getProyectos reports this with an
        // exception.
        Pantalla.sinServidor();
        try {
            Manejador.getProyectos("1");
            fail();
        } catch (Exception e) {
            // expected
        }
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
