/*
 * Drives the worker check, report and weekly report screens end to end under Robolectric. Each
 * test logs in through Pantalla, picks a drawer item, opens the first project and builds the
 * screen from the intent MainActivity started. setUp starts a new ServidorFirma, whose address
 * Pantalla puts in the seventyeight.server property, and tearDown stops it. Results are checked
 * through Manejador calls and through leer, which reads raw JSON from the same server for fields
 * the entities do not carry. Asynchronous loads and sends are awaited by polling the main looper
 * in bounded rounds, not by a single fixed wait.
 */
package com.renrefen.seventyeight;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.renrefen.seventyeight.entidades.Trabajador;
import com.renrefen.seventyeight.fragmentos.FragmentoProyectosInforme;
import com.renrefen.seventyeight.manejadores.Manejador;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;
import java.util.concurrent.Callable;

import firma.ServidorFirma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Workers check, report and weekly report (drawer 1, 2, 3), from LogIn against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ObraTest {
    /**
     * A new instance for each test, on a free port, because Pantalla.iniciar passes 0.
     */
    private ServidorFirma servidor;
    /**
     * The MainActivity that abrir built last; informeCargadoEditadoYEnviado needs it after abrir
     * returns, to hand it the report's result and inspect its fragment.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Besides starting the server, Pantalla.iniciar grants camera, storage and fine location
        // permissions and empties FileProvider's static root cache.
        servidor = Pantalla.iniciar();
    }

    @After
    public void tearDown() {
        servidor.parar();
    }

    @Test
    public void trabajadoresMarcadosSeEnvianConLaUltimaPosicion() throws Exception {
        // Drawer item 1 leads to the worker check screen; abrir asserts that the started intent
        // names this class with idproyecto 1 before building it.
        ActivityTrabajadores a = abrir(ActivityTrabajadores.class, 1).get();
        // The list fills asynchronously, so the rows counted below only exist once a worker's name
        // is on screen.
        esperarTexto(a, "Jorge Martín");
        ListView lv = (ListView) a.findViewById(R.id.lvTrabajadores);
        assertEquals(3, lv.getChildCount());
        // Expected drawable resource for each row, in list order; the shadow's getCreatedFromResId
        // gives the resource id each ImageView's drawable was made from.
        int[] circulos = {R.drawable.circleamarillo, R.drawable.circleverde, R.drawable.circlerojo};
        for (int i = 0; i < 3; i++) {
            ImageView iv = (ImageView) lv.getChildAt(i).findViewById(R.id.ivTrabajadorImagen);
            assertEquals(circulos[i], shadowOf(iv.getDrawable()).getCreatedFromResId());
        }
        // Each click toggles a box: row 0 goes from unmarked to marked, and row 1, which loads as
        // present, is unmarked, as the stored state read below shows.
        lv.getChildAt(0).findViewById(R.id.cbPresente).performClick();
        lv.getChildAt(1).findViewById(R.id.cbPresente).performClick();
        // This fix becomes the GPS provider's last known location; the JSON check at the end
        // matches these coordinates as strings.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(40.5);
        l.setLongitude(-3.25);
        shadowOf((LocationManager) a.getSystemService(Activity.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        a.findViewById(R.id.btnEnviarComprobacionTrabajadores).performClick();
        Pantalla.esperarToast("Datos enviados con éxito");
        // After a successful send, the screen finishes itself.
        assertTrue(a.isFinishing());
        // Presence is read back through Manejador for project 1: only row 0 is present now.
        ArrayList<Trabajador> t = Manejador.getTrabajadores("1");
        assertTrue(t.get(0).isPresente());
        assertFalse(t.get(1).isPresente());
        assertFalse(t.get(2).isPresente());
        // The coordinates are not on Trabajador, so they are checked in the raw answer of the
        // trabajadores route.
        assertTrue(leer("trabajadores?idproyecto=1").contains("\"latitud\":\"40.5\",\"longitud\":\"-3.25\""));
    }

    @Test
    public void sinPermisoLoPideYSinGpsEnviaCeros() throws Exception {
        ActivityTrabajadores a = abrir(ActivityTrabajadores.class, 1).get();
        esperarTexto(a, "Jorge Martín");
        // Revoking fine location after the list has loaded makes the send button ask for the
        // permission instead of sending.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        a.findViewById(R.id.btnEnviarComprobacionTrabajadores).performClick();
        Pantalla.esperarToast("Permisos requeridos");
        // The first request object is kept, so the assert below can prove that the dialog's
        // positive button made a new request.
        Object pedido = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Once refused, an explanation comes first, and its button asks again
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // With the rationale flag set, the button shows an explanation dialog before asking again.
        a.findViewById(R.id.btnEnviarComprobacionTrabajadores).performClick();
        Pantalla.esperarToast("Permisos requeridos");
        Pantalla.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
        // A different object means the positive button requested the permission again.
        assertNotSame(pedido, shadowOf(a).getLastRequestedPermission());
        // Nothing was sent yet: the screen stays open and row 1's stored presence is unchanged.
        assertFalse(a.isFinishing());
        assertTrue(Manejador.getTrabajadores("1").get(1).isPresente());
        // Granted now, but the device has no GPS fix: the records go with 0, 0.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // No last known location was set in this test, so the zero coordinates checked below are
        // the values sent when there is no fix.
        a.findViewById(R.id.btnEnviarComprobacionTrabajadores).performClick();
        Pantalla.esperarToast("Datos enviados con éxito");
        assertTrue(leer("trabajadores?idproyecto=1").contains("\"latitud\":\"0.0\",\"longitud\":\"0.0\""));
    }

    @Test
    public void informeCargadoEditadoYEnviado() throws Exception {
        // Drawer item 2 leads to the report screen; the fragment in mainLayout is captured so its
        // replacement can be detected later.
        ActivityInforme a = abrir(ActivityInforme.class, 2).get();
        Fragment lista = main.getSupportFragmentManager().findFragmentById(R.id.mainLayout);
        esperarTexto(a, "Reforma de dos plantas de oficinas");
        // textos walks every visible TextView and uses the hint when the text is empty, so this
        // finds a loaded field value.
        assertTrue(Pantalla.textos(a).contains("Dentro de presupuesto"));
        ((EditText) a.findViewById(R.id.etInformePuntosCriticos)).setText("Retraso en fachada");
        a.findViewById(R.id.btnInformeEnviar).performClick();
        Pantalla.esperarToast("Datos enviados con éxito");
        assertTrue(a.isFinishing());
        // RESULT_OK is what MainActivity receives below to refresh its list.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Retraso en fachada", Manejador.getInforme(1).getPuntosCriticos());
        // The attendees field is checked too, so the send must carry the fields the user did not
        // edit.
        assertEquals("Ana Ruiz, Luis Gómez", Manejador.getInforme(1).getAsistentes());
        // Hands the report's result to MainActivity as if it returned from startActivityForResult;
        // idling the looper then runs the fragment change that follows.
        shadowOf(main).receiveResult(a.getIntent(), Activity.RESULT_OK, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment nuevo = main.getSupportFragmentManager().findFragmentById(R.id.mainLayout);
        assertTrue(nuevo instanceof FragmentoProyectosInforme);
        // A new projects fragment instance, not the captured one, shows that the result replaced
        // the fragment.
        assertNotSame(lista, nuevo);
        esperarTexto(main, "Reforma oficinas Centro");
    }

    @Test
    public void weeklyReportConPorcentajeFotoYConfirmacion() throws Exception {
        // The controller is kept because fotografiarRecreada drives the destroy and rebuild of
        // this activity.
        ActivityController<ActivityWeeklyReport> c = abrir(ActivityWeeklyReport.class, 3);
        ActivityWeeklyReport a = c.get();
        esperarTexto(a, "Instalación eléctrica");
        // textos gives one line per text, so this matches a work item name followed by its
        // percentage field holding 40.
        assertTrue(Pantalla.textos(a).contains("Tabiquería\n40\n"));
        ViewGroup planos = (ViewGroup) a.findViewById(R.id.llbaseplanomasfotoweekly);
        // Two plan blocks; each must have a decoded bitmap as the first child of its plan layout,
        // meaning both plan images loaded.
        assertEquals(2, planos.getChildCount());
        for (int i = 0; i < 2; i++) {
            ViewGroup plano = (ViewGroup) planos.getChildAt(i).findViewById(R.id.llbaseplanoweekly);
            assertNotNull(((BitmapDrawable) ((ImageView) plano.getChildAt(0)).getDrawable()).getBitmap());
        }
        // The photo of plan 2, the screen made anew while the camera is in front
        planos.getChildAt(1).findViewById(R.id.btnTomarFotoWeeklyReport).performClick();
        // Saves, destroys and rebuilds the activity; the photo result arrives before the rebuilt
        // screen's loading tasks run, and the returned instance replaces a.
        a = Pantalla.fotografiarRecreada(c);
        // Views must be looked up again on the new instance, because the old references belong to
        // the destroyed activity.
        planos = (ViewGroup) a.findViewById(R.id.llbaseplanomasfotoweekly);
        // The photo shows only under plan 2, so the pending photo survived the rebuild.
        assertEquals(1, ((ViewGroup) planos.getChildAt(1).findViewById(R.id.llbasefotoweekly)).getChildCount());
        // Pictures holds only the file written for the camera; its length is compared with the
        // upload at the end.
        File foto = a.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0];
        ViewGroup avances = (ViewGroup) a.findViewById(R.id.llbaselistaavanceobraweekly);
        EditText porcentaje = (EditText) avances.getChildAt(1).findViewById(R.id.etAvancePorcentaje);
        // An empty percentage stops the send with a toast right away, so the latest toast is
        // checked without waiting.
        porcentaje.setText("");
        a.findViewById(R.id.btnWeeklyEnviar).performClick();
        assertEquals("El campo porcentaje solo puede ser un número", ShadowToast.getTextOfLatestToast());
        porcentaje.setText("55");
        a.findViewById(R.id.btnWeeklyEnviar).performClick();
        Pantalla.esperarToast("Datos enviados con éxito");
        // get(1) is the second work item, the one whose field was edited to 55.
        assertEquals(55, Manejador.getAvancesWR(1).get(1).getPorcentaje());
        String fotos = leer("fotoswr?idproyecto=1");
        // Plan 1 got no photo and goes with an empty fotowr; plan 2's fotowr is the URL of the
        // server's first upload.
        assertTrue(fotos.contains("plano1.png\",\"fotowr\":\"\""));
        assertTrue(fotos.contains("plano2.png\",\"fotowr\":\"" + servidor.direccion() + "img/subida1.jpg\""));
        // The served upload has the same byte length as the local JPEG, so the whole file was
        // sent.
        assertEquals(foto.length(), new URL(servidor.direccion() + "img/subida1.jpg").openConnection().getContentLength());
        // The send also stores today's date, formatted dd/MM/yyyy, as the project's weekly field
        // on the projects route.
        String hoy = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        assertTrue(leer("proyectos?idusuario=1").contains("\"estado\":\"0\",\"usuarios\":\"1,2\",\"weekly\":\"" + hoy + "\""));
    }

    @Test
    public void weeklyReportSinServidorAvisaAlEnviar() throws Exception {
        ActivityWeeklyReport a = abrir(ActivityWeeklyReport.class, 3).get();
        esperarTexto(a, "Instalación eléctrica");
        // A photo is taken first, so the send has a photo to upload when the server is gone.
        fotografiar(a, (ViewGroup) ((ViewGroup) a.findViewById(R.id.llbaseplanomasfotoweekly)).getChildAt(0));
        // With the server stopped the send fails, and it shows the same toast the load uses.
        servidor.parar();
        a.findViewById(R.id.btnWeeklyEnviar).performClick();
        Pantalla.esperarToast("Error al obtener los datos");
        // A server that gives the work items but not the plans: the load and the send both warn
        HttpServer medio = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        medio.createContext("/avances", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                byte[] r = "[{\"id\":\"1\",\"nombre\":\"Demoliciones\",\"porcentaje\":\"100\"}]".getBytes("UTF-8");
                // The content length is declared first, so exactly r.length bytes must follow
                // before close.
                ex.sendResponseHeaders(200, r.length);
                ex.getResponseBody().write(r);
                ex.close();
            }
        });
        medio.start();
        // The app takes its server address from this property, as Pantalla.iniciar sets it, so the
        // rebuilt activity below uses the partial server.
        System.setProperty("seventyeight.server", "http://localhost:" + medio.getAddress().getPort() + "/");
        // A new instance from the same intent, so its onCreate loads the work items but fails on
        // the plans.
        a = Robolectric.buildActivity(ActivityWeeklyReport.class, a.getIntent()).setup().get();
        Pantalla.esperarToast("Error al obtener los datos");
        a.findViewById(R.id.btnWeeklyEnviar).performClick();
        Pantalla.esperarToast("Error al obtener los datos");
        // stop(0) closes at once, without waiting for open exchanges.
        medio.stop(0);
    }

    /** LogIn as Ana, drawer item, first project (estado 0), "Si" in the dialog; builds the activity. */
    private <T extends Activity> ActivityController<T> abrir(Class<T> clase, int cajon) throws Exception {
        // Stored in the field so a test can still reach MainActivity after abrir returns.
        main = Pantalla.abrirMain();
        // Drawer positions 1, 2 and 3 give the check, report and weekly report screens, as each
        // test's class assert shows.
        Pantalla.pulsarCajon(main, cajon);
        esperarTexto(main, "Reforma oficinas Centro");
        // Row 0, then the dialog's positive button; the intent comes from MainActivity's queue of
        // started activities.
        Intent intent = Pantalla.abrirProyecto(main, 0);
        assertEquals(clase.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("idproyecto", 0));
        // setup runs create, start, postCreate, resume and visible, so the screen begins loading
        // here.
        return Robolectric.buildActivity(clase, intent).setup();
    }

    /** Presses the plan's photo button; the "camera" writes a JPEG to the file and answers RESULT_OK. */
    private static File fotografiar(Activity a, ViewGroup bloque) throws Exception {
        bloque.findViewById(R.id.btnTomarFotoWeeklyReport).performClick();
        File foto = Pantalla.fotografiar(a);
        // bloque is one plan block; after the result, its photo layout must hold exactly one view.
        assertEquals(1, ((ViewGroup) bloque.findViewById(R.id.llbasefotoweekly)).getChildCount());
        return foto;
    }

    private static void esperarTexto(final Activity a, final String texto) throws Exception {
        // Polls up to 200 rounds, idling the main looper and sleeping 25 ms each, so about five
        // seconds pass before an AssertionError.
        Pantalla.esperar(new Callable<Boolean>() {
            public Boolean call() {
                return Pantalla.textos(a).contains(texto);
            }
        });
    }

    /** What the server answers on one of its routes (for the fields the entities do not carry). */
    private static String leer(String ruta) throws Exception {
        // The base address ends with a slash, as the img/ URLs built in the tests show, so ruta
        // starts without one.
        Scanner s = new Scanner(new URL(System.getProperty("seventyeight.server") + ruta).openStream(), "UTF-8");
        // The \A delimiter makes next() return the whole answer as one token.
        return s.useDelimiter("\\A").next();
    }
}
