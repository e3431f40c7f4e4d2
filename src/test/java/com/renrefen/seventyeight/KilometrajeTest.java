/*
 * Robolectric tests of the mileage screens: the list, the new and edit forms, and the send button
 * on the view from fragmento(5). They use Pantalla's static helpers against a ServidorFirma set up
 * for each test. Results are checked both on screen and through Manejador's calls to the server.
 * The last test also cuts the server to check the toast each screen shows.
 */
package com.renrefen.seventyeight;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.renrefen.seventyeight.entidades.KilometrajeLista;
import com.renrefen.seventyeight.manejadores.Manejador;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import firma.ServidorFirma;

import static com.renrefen.seventyeight.Pantalla.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;

/** Mileage jobs. */
@RunWith(RobolectricTestRunner.class)
public class KilometrajeTest {
    private ServidorFirma servidor;

    @Before
    public void setUp() throws Exception {
        servidor = Pantalla.iniciar();
    }

    @After
    public void tearDown() {
        servidor.parar();
    }

    private ActivityEditarKilometraje editar(Intent i, String kms) throws Exception {
        // Builds the edit screen and hands it to cargado together with the kilometre field and
        // kms, the expected value for the chosen entry.
        return cargado(buildActivity(ActivityEditarKilometraje.class, i).setup().get(), R.id.etKilometrajeKilometros, kms);
    }

    @Test
    public void listaYKilometrajeNuevo() throws Exception {
        ActivityController<ActivityKilometraje> c = lista(ActivityKilometraje.class, 5, R.id.lvKilometraje);
        // The list shows the two entries, each as a date line followed by its kilometres.
        assertTrue(Pantalla.textos(c.get()).contains("03/02/2025\n42\n04/02/2025\n38.5\n"));
        pulsar(c.get(), R.id.btnNuevoKilometraje);
        ActivityNuevoKilometraje nuevo = buildActivity(ActivityNuevoKilometraje.class, siguiente(c.get())).setup().get();
        escribir(nuevo, R.id.etKilometrajeKilometros, "64.2");
        escribir(nuevo, R.id.etKilometrajeDescripcion, "Obra - proveedor");
        pulsar(nuevo, R.id.btnKilometrajeAceptar);
        esperarToast("Datos insertados correctamente");
        volver(c, R.id.lvKilometraje, 3);
        assertTrue(Pantalla.textos(c.get()).contains("\n64.2\n"));
        // The new entry is the third one getKilometrajes("1", "1") returns, with its kilometres
        // and description stored as typed.
        KilometrajeLista k = Manejador.getKilometrajes("1", "1").get(2);
        assertEquals("64.2 Obra - proveedor", k.getKilometros() + " " + k.getObservaciones());
    }

    @Test
    public void editarYBorrar() throws Exception {
        ActivityController<ActivityKilometraje> c = lista(ActivityKilometraje.class, 5, R.id.lvKilometraje);
        // Row 1 is the 38.5 entry, whose description is loaded into the form.
        ActivityEditarKilometraje ed = editar(fila(c.get(), R.id.lvKilometraje, 1), "38.5");
        assertEquals("Visita de obra", ((EditText) ed.findViewById(R.id.etKilometrajeDescripcion)).getText().toString());
        escribir(ed, R.id.etKilometrajeKilometros, "40");
        escribir(ed, R.id.etKilometrajeDescripcion, "");
        pulsar(ed, R.id.btnKilometrajeAceptar);
        esperarToast("Datos insertados correctamente");
        KilometrajeLista k = Manejador.getKilometraje("2");
        // The date is kept, and the cleared description is saved as "Sin descripción.".
        assertEquals("04/02/2025 40 Sin descripción.", k.getFecha() + " " + k.getKilometros() + " " + k.getObservaciones());
        pulsar(editar(fila(c.get(), R.id.lvKilometraje, 0), "42"), R.id.btnKilometrajeEliminar);
        esperarToast("Datos borrados correctamente");
        volver(c, R.id.lvKilometraje, 1);
        // Deleting row 0 leaves entry "2" first on the server.
        assertEquals("2", Manejador.getKilometrajes("1", "1").get(0).getId());
    }

    @Test
    public void enviarKilometrajeLoValida() throws Exception {
        fragmento(5).findViewById(R.id.btnEnviarTicketsProyectos).performClick();
        esperarToast("Kilometraje enviado correctamente");
        // After the send, validarKilometraje gives 0 for "1" and 1 for "2".
        assertEquals(0, Manejador.validarKilometraje("1"));
        assertEquals(1, Manejador.validarKilometraje("2"));
    }

    @Test
    public void comprobacionesDeLosFormulariosYSinServidor() throws Exception {
        ActivityNuevoKilometraje nuevo = buildActivity(ActivityNuevoKilometraje.class, extras()).setup().get();
        rechaza(nuevo, R.id.btnKilometrajeAceptar, VACIO);
        escribir(nuevo, R.id.etKilometrajeKilometros, "12,5");
        // A comma decimal is refused as not a number, just as the word "cuarenta" is below.
        rechaza(nuevo, R.id.btnKilometrajeAceptar, NUMERO);
        ActivityEditarKilometraje ed = editar(extras(), "42");
        escribir(ed, R.id.etKilometrajeKilometros, "cuarenta");
        rechaza(ed, R.id.btnKilometrajeAceptar, NUMERO);
        // None of the refused forms reached the server: there are still two entries, and entry "1"
        // still has 42.
        assertEquals(2, Manejador.getKilometrajes("1", "1").size());
        assertEquals("42", Manejador.getKilometraje("1").getKilometros());
        View f = fragmento(5);
        // The fragment view is taken first, so the cut affects only the click and the screens
        // built after it.
        sinServidor();
        f.findViewById(R.id.btnEnviarTicketsProyectos).performClick();
        esperarToast("Error enviando datos");
        buildActivity(ActivityKilometraje.class, extras()).setup();
        esperarToast("Error al obtener los datos");
        ed = buildActivity(ActivityEditarKilometraje.class, extras()).setup().get();
        esperarToast("Error al coger los datos");
        escribir(nuevo, R.id.etKilometrajeKilometros, "10");
        pulsar(nuevo, R.id.btnKilometrajeAceptar);
        esperarToast("Error al enviar los datos");
        // Both forms whose server call failed must close.
        assertTrue(ed.isFinishing() && nuevo.isFinishing());
    }
}
