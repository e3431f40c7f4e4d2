/*
 * Exercises the ticket list, the new and edit ticket screens, delete, and the send-tickets button
 * of drawer item 4, through the shared steps in Pantalla. Each test runs against a new
 * ServidorFirma started in setUp and stopped in tearDown, and reads results back through
 * Manejador. The photo tests go through fotografiarRecreada, so the new and edit screens are
 * checked across destruction and rebuild while the camera is in front. The last test covers form
 * validation and the error toasts once the server address points at a closed port.
 */
package com.renrefen.seventyeight;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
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

import firma.ServidorFirma;

import static com.renrefen.seventyeight.Pantalla.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;

/** Tickets jobs. */
@RunWith(RobolectricTestRunner.class)
public class TicketsTest {
    /**
     * Pantalla.iniciar also points the app at this server and grants the permissions.
     */
    private ServidorFirma servidor;

    @Before
    public void setUp() throws Exception {
        servidor = Pantalla.iniciar();
    }

    @After
    public void tearDown() {
        servidor.parar();
    }

    // The camera writes a JPEG to the photo file.
    private static void foto(Activity a) throws Exception {
        // Tapping the ticket image starts the camera intent, which fotografiar answers with
        // RESULT_OK after writing the JPEG.
        pulsar(a, R.id.ivTicketImagen);
        fotografiar(a);
    }

    private ActivityEditarTicket editar(Intent i, String total) throws Exception {
        // Waits until the total field shows the loaded value, so the form is filled before a test
        // edits it.
        return cargado(buildActivity(ActivityEditarTicket.class, i).setup().get(), R.id.etTicketTotal, total);
    }

    @Test
    public void listaYTicketNuevoConFoto() throws Exception {
        ActivityController<ActivityTickets> c = lista(ActivityTickets.class, 4, R.id.lvTickets);
        // Each row shows date, expense type and amount, one text per line, in list order.
        assertTrue(Pantalla.textos(c.get()).contains("03/02/2025\nManutención\n12.50 €\n04/02/2025\nLocomoción\n23 €"));
        pulsar(c.get(), R.id.btnNuevoTicket);
        ActivityController<ActivityNuevoTicket> cn = buildActivity(ActivityNuevoTicket.class, siguiente(c.get())).setup();
        pulsar(cn.get(), R.id.ivTicketImagen);
        ActivityNuevoTicket nuevo = fotografiarRecreada(cn);
        pulsar(nuevo, R.id.tvTicketFecha);
        DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 2 is March and the ticket is stored as
        // 07/03/2025.
        fecha.updateDate(2025, 2, 7);
        fecha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((Spinner) nuevo.findViewById(R.id.spTicketTipoGasto)).setSelection(2);
        pulsar(nuevo, R.id.rbFactura);
        ((Spinner) nuevo.findViewById(R.id.spTicketConcepto)).setSelection(3);
        escribir(nuevo, R.id.etTicketTotal, "31.40");
        escribir(nuevo, R.id.etTicketDescripcion, "Taxi al aeropuerto");
        pulsar(nuevo, R.id.btnTicketAceptar);
        esperarToast("Datos insertados correctamente");
        // volver pauses and resumes the list, and its reload must now show three rows.
        volver(c, R.id.lvTickets, 3);
        assertTrue(Pantalla.textos(c.get()).contains("07/03/2025\nLocomoción\n31.40 €"));
        // The new ticket is the third for project 1 and user 1; its details are fetched by its id.
        Ticket t = Manejador.getTicketsDetalles(Manejador.getTickets("1", "1").get(2).getId());
        assertEquals("07/03/2025 Locomoción Taxi 31.40 Taxi al aeropuerto 1", t.getFecha() + " " + t.getTipogasto()
                + " " + t.getConcepto() + " " + t.getValor() + " " + t.getDescripcion() + " " + t.getFactura());
        // The image field holds an upload path on the server, not a local file.
        assertTrue(t.getImagen().contains("/img/subida"));
    }

    @Test
    public void editarConFotoNuevaYBorrar() throws Exception {
        ActivityController<ActivityTickets> c = lista(ActivityTickets.class, 4, R.id.lvTickets);
        // Row 1 opens the editor; cargado waits until its total shows 23.
        ActivityController<ActivityEditarTicket> ce = buildActivity(ActivityEditarTicket.class, fila(c.get(), R.id.lvTickets, 1)).setup();
        ActivityEditarTicket ed = cargado(ce.get(), R.id.etTicketTotal, "23");
        assertEquals("Taxi", ((Spinner) ed.findViewById(R.id.spTicketConcepto)).getSelectedItem());
        pulsar(ed, R.id.ivTicketImagen);
        ed = fotografiarRecreada(ce);
        escribir(ed, R.id.etTicketTotal, "25.5");
        pulsar(ed, R.id.btnTicketAceptar);
        esperarToast("Datos insertados correctamente");
        // Row 1 was ticket id 2, as the last assert of this test also shows.
        Ticket t = Manejador.getTicketsDetalles("2");
        assertEquals("25.5 Locomoción Taxi 1", t.getValor() + " " + t.getTipogasto() + " " + t.getConcepto() + " " + t.getFactura());
        assertTrue(t.getImagen().contains("/img/subida"));
        // A ticket of the first expense type shows its concept too
        ed = editar(fila(c.get(), R.id.lvTickets, 0), "12.50");
        assertEquals("Comida", ((Spinner) ed.findViewById(R.id.spTicketConcepto)).getSelectedItem());
        // The editor is now on the row 0 ticket, so that ticket is deleted.
        pulsar(ed, R.id.btnTicketEliminar);
        esperarToast("Datos borrados correctamente");
        // One row is left after the delete, and it is ticket 2.
        volver(c, R.id.lvTickets, 1);
        assertEquals("2", Manejador.getTickets("1", "1").get(0).getId());
    }

    @Test
    public void enviarTicketsLosMarcaEnviados() throws Exception {
        // fragmento waits for three project rows before the button is pressed.
        fragmento(4).findViewById(R.id.btnEnviarTicketsProyectos).performClick();
        esperarToast("Tickets enviados correctamente");
        // Calling enviarTickets again gives 0 for project 1, whose tickets the button sent, and 1
        // for project 2.
        assertEquals(0, Manejador.enviarTickets("1"));
        assertEquals(1, Manejador.enviarTickets("2"));
    }

    @Test
    public void comprobacionesDeLosFormulariosYSinServidor() throws Exception {
        // extras gives id 1 for project, user, ticket and mileage, so screens open without going
        // through the list.
        ActivityNuevoTicket nuevo = buildActivity(ActivityNuevoTicket.class, extras()).setup().get();
        escribir(nuevo, R.id.etTicketDescripcion, "Comida");
        rechaza(nuevo, R.id.btnTicketAceptar, VACIO);
        escribir(nuevo, R.id.etTicketTotal, "12,5");
        // Without a photo, even a filled total gets the empty-fields warning; only after foto does
        // the comma fail the number check.
        rechaza(nuevo, R.id.btnTicketAceptar, VACIO);
        foto(nuevo);
        rechaza(nuevo, R.id.btnTicketAceptar, NUMERO);
        ActivityEditarTicket ed = editar(extras(), "12.50");
        escribir(ed, R.id.etTicketTotal, "doce");
        rechaza(ed, R.id.btnTicketAceptar, NUMERO);
        // Nothing rejected was saved: there are still two tickets, and the first keeps 12.50.
        assertEquals(2, Manejador.getTickets("1", "1").size());
        assertEquals("12.50", Manejador.getTicketsDetalles("1").getValor());
        View f = fragmento(4);
        // The port is opened and closed at once, so every later request fails to connect.
        sinServidor();
        f.findViewById(R.id.btnEnviarTicketsProyectos).performClick();
        esperarToast("Error enviando datos");
        // Loading the list and then the editor fail, each with its own toast.
        buildActivity(ActivityTickets.class, extras()).setup();
        esperarToast("Error al obtener los datos");
        ed = buildActivity(ActivityEditarTicket.class, extras()).setup().get();
        esperarToast("Error al coger los datos");
        // nuevo still has its photo, so a numeric total passes validation and only the send fails.
        escribir(nuevo, R.id.etTicketTotal, "12");
        pulsar(nuevo, R.id.btnTicketAceptar);
        esperarToast("Error al enviar los datos");
        // Both screens finish after their failures.
        assertTrue(ed.isFinishing() && nuevo.isFinishing());
    }
}
