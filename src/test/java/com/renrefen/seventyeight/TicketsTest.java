package com.renrefen.seventyeight;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.renrefen.seventyeight.entidades.Ticket;
import com.renrefen.seventyeight.manejadores.Manejador;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import firma.ServidorFirma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

/** Tickets jobs; the static helpers serve KilometrajeTest too. */
@RunWith(RobolectricTestRunner.class)
public class TicketsTest {
    static final String VACIO = "Por favor, rellene todos los campos";
    static final String NUMERO = "El campo total solo puede ser un número";
    private ServidorFirma servidor;

    @Before
    public void setUp() throws Exception {
        servidor = Pantalla.iniciar();
    }

    @After
    public void tearDown() {
        servidor.parar();
    }

    // Ana logs in and opens drawer item cajon: the fragment's view with its projects.
    static View fragmento(int cajon) throws Exception {
        final LogIn login = buildActivity(LogIn.class).setup().get();
        escribir(login, R.id.etLoginEmail, "ana@seventyeight.es");
        escribir(login, R.id.etLoginPassword, "ana1234");
        pulsar(login, R.id.btnLoginEntrar);
        Pantalla.esperar(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        MainActivity main = buildActivity(MainActivity.class, siguiente(login)).setup().get();
        ((ListView) main.findViewById(R.id.lvDrawer)).performItemClick(null, cajon, cajon);
        shadowOf(Looper.getMainLooper()).idle();
        View f = main.getSupportFragmentManager().findFragmentById(R.id.mainLayout).getView();
        filas((ListView) f.findViewById(R.id.lvProyectos), 3);
        return f;
    }

    // Project 1, "Si": the list screen, once it shows Ana's two entries.
    static <T extends Activity> ActivityController<T> lista(Class<T> clase, int cajon, int id) throws Exception {
        View f = fragmento(cajon);
        ((ListView) f.findViewById(R.id.lvProyectos)).performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<T> c = buildActivity(clase, siguiente((Activity) f.getContext())).setup();
        filas((ListView) c.get().findViewById(id), 2);
        return c;
    }

    // Every start is in this queue, for a result or not.
    static Intent siguiente(Activity a) {
        return shadowOf(a).getNextStartedActivityForResult().intent;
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
        Pantalla.esperar(new Callable<Boolean>() {
            public Boolean call() {
                return lv.getAdapter() != null && lv.getAdapter().getCount() == n;
            }
        });
    }

    // Waits until the screen's data has loaded into the field.
    static <T extends Activity> T cargado(final T a, final int id, final String texto) throws Exception {
        Pantalla.esperar(new Callable<Boolean>() {
            public Boolean call() {
                return ((EditText) a.findViewById(id)).getText().toString().equals(texto);
            }
        });
        return a;
    }

    static void toast(final String texto) throws Exception {
        Pantalla.esperar(new Callable<Boolean>() {
            public Boolean call() {
                return texto.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        ShadowToast.reset();
    }

    static void pulsar(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void rechaza(Activity a, int id, String aviso) {
        pulsar(a, id);
        assertEquals(aviso, ShadowToast.getTextOfLatestToast());
    }

    static void escribir(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    // The camera writes a JPEG to the photo file. FileProvider's static cache holds an earlier test's root.
    static void foto(Activity a) throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        pulsar(a, R.id.ivTicketImagen);
        Intent camara = siguiente(a);
        Field ruta = a.getClass().getDeclaredField("mCurrentPhotoPath");
        ruta.setAccessible(true);
        FileOutputStream out = new FileOutputStream((String) ruta.get(a));
        Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        out.close();
        shadowOf(a).receiveResult(camara, Activity.RESULT_OK, null);
    }

    private ActivityEditarTicket editar(Intent i, String total) throws Exception {
        return cargado(buildActivity(ActivityEditarTicket.class, i).setup().get(), R.id.etTicketTotal, total);
    }

    static Intent extras() {
        return new Intent().putExtra("idproyecto", "1").putExtra("idusuario", "1")
                .putExtra("idticket", "1").putExtra("idkilometraje", "1");
    }

    @Test
    public void listaYTicketNuevoConFoto() throws Exception {
        ActivityController<ActivityTickets> c = lista(ActivityTickets.class, 4, R.id.lvTickets);
        assertTrue(Pantalla.textos(c.get()).contains("03/02/2025\nManutención\n12.50 €\n04/02/2025\nLocomoción\n23 €"));
        pulsar(c.get(), R.id.btnNuevoTicket);
        ActivityNuevoTicket nuevo = buildActivity(ActivityNuevoTicket.class, siguiente(c.get())).setup().get();
        pulsar(nuevo, R.id.tvTicketFecha);
        DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
        fecha.updateDate(2025, 2, 7);
        fecha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((Spinner) nuevo.findViewById(R.id.spTicketTipoGasto)).setSelection(2);
        pulsar(nuevo, R.id.rbFactura);
        ((Spinner) nuevo.findViewById(R.id.spTicketConcepto)).setSelection(3);
        escribir(nuevo, R.id.etTicketTotal, "31.40");
        escribir(nuevo, R.id.etTicketDescripcion, "Taxi al aeropuerto");
        foto(nuevo);
        pulsar(nuevo, R.id.btnTicketAceptar);
        toast("Datos insertados correctamente");
        volver(c, R.id.lvTickets, 3);
        assertTrue(Pantalla.textos(c.get()).contains("07/03/2025\nLocomoción\n31.40 €"));
        Ticket t = Manejador.getTicketsDetalles(Manejador.getTickets("1", "1").get(2).getId());
        assertEquals("07/03/2025 Locomoción Taxi 31.40 Taxi al aeropuerto 1", t.getFecha() + " " + t.getTipogasto()
                + " " + t.getConcepto() + " " + t.getValor() + " " + t.getDescripcion() + " " + t.getFactura());
        assertTrue(t.getImagen().contains("/img/subida"));
    }

    @Test
    public void editarConFotoNuevaYBorrar() throws Exception {
        ActivityController<ActivityTickets> c = lista(ActivityTickets.class, 4, R.id.lvTickets);
        ActivityEditarTicket ed = editar(fila(c.get(), R.id.lvTickets, 1), "23");
        assertEquals("Taxi", ((Spinner) ed.findViewById(R.id.spTicketConcepto)).getSelectedItem());
        escribir(ed, R.id.etTicketTotal, "25.5");
        foto(ed);
        pulsar(ed, R.id.btnTicketAceptar);
        toast("Datos insertados correctamente");
        Ticket t = Manejador.getTicketsDetalles("2");
        assertEquals("25.5 Locomoción Taxi 1", t.getValor() + " " + t.getTipogasto() + " " + t.getConcepto() + " " + t.getFactura());
        assertTrue(t.getImagen().contains("/img/subida"));
        pulsar(editar(fila(c.get(), R.id.lvTickets, 0), "12.50"), R.id.btnTicketEliminar);
        toast("Datos borrados correctamente");
        volver(c, R.id.lvTickets, 1);
        assertEquals("2", Manejador.getTickets("1", "1").get(0).getId());
    }

    @Test
    public void enviarTicketsLosMarcaEnviados() throws Exception {
        fragmento(4).findViewById(R.id.btnEnviarTicketsProyectos).performClick();
        toast("Tickets enviados correctamente");
        assertEquals(0, Manejador.enviarTickets("1"));
        assertEquals(1, Manejador.enviarTickets("2"));
    }

    @Test
    public void comprobacionesDeLosFormulariosYSinServidor() throws Exception {
        ActivityNuevoTicket nuevo = buildActivity(ActivityNuevoTicket.class, extras()).setup().get();
        escribir(nuevo, R.id.etTicketDescripcion, "Comida");
        rechaza(nuevo, R.id.btnTicketAceptar, VACIO);
        escribir(nuevo, R.id.etTicketTotal, "12,5");
        rechaza(nuevo, R.id.btnTicketAceptar, VACIO);
        foto(nuevo);
        rechaza(nuevo, R.id.btnTicketAceptar, NUMERO);
        ActivityEditarTicket ed = editar(extras(), "12.50");
        escribir(ed, R.id.etTicketTotal, "doce");
        rechaza(ed, R.id.btnTicketAceptar, NUMERO);
        assertEquals(2, Manejador.getTickets("1", "1").size());
        assertEquals("12.50", Manejador.getTicketsDetalles("1").getValor());
        View f = fragmento(4);
        System.setProperty("seventyeight.server", "http://localhost:1/");
        f.findViewById(R.id.btnEnviarTicketsProyectos).performClick();
        toast("Error enviando datos");
        buildActivity(ActivityTickets.class, extras()).setup();
        toast("Error al obtener los datos");
        ed = buildActivity(ActivityEditarTicket.class, extras()).setup().get();
        toast("Error al coger los datos");
        escribir(nuevo, R.id.etTicketTotal, "12");
        pulsar(nuevo, R.id.btnTicketAceptar);
        toast("Error al enviar los datos");
        assertTrue(ed.isFinishing() && nuevo.isFinishing());
    }
}
