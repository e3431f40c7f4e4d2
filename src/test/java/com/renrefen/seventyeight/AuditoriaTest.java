/*
 * Robolectric tests that drive a project's question checklist from start to end. A project is
 * opened from the main screen, questions are answered with Si, No or N/A, and child screens are
 * built from the intent ActivityPreguntas starts, with their result fed back through devolver. The
 * answers are then sent and checked through Manejador and the local PersonalDbHelper database. The
 * fields main and intentPreguntas are set only by abrir and are read by listaProyectos and
 * enviarYRecargar, so abrir must run first in any test that uses those two helpers.
 */
package com.renrefen.seventyeight;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renrefen.seventyeight.adaptadores.AdaptadorPreguntas;
import com.renrefen.seventyeight.databases.PersonalDbHelper;
import com.renrefen.seventyeight.entidades.Pregunta;
import com.renrefen.seventyeight.manejadores.Manejador;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import firma.ServidorFirma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AuditoriaTest {
    /**
     * Obtained in setUp and stopped in tearDown. reglasDeLasPreguntasYEnvioFallido also stops it
     * partway through so that a send fails.
     */
    private ServidorFirma servidor;
    private MainActivity main;
    /**
     * Intent that opened ActivityPreguntas. enviarYRecargar hands it back to MainActivity as the
     * request that RESULT_OK answers.
     */
    private Intent intentPreguntas;

    @Before
    public void setUp() throws Exception {
        servidor = Pantalla.iniciar();
    }

    @After
    public void tearDown() {
        servidor.parar();
    }

    @Test
    public void auditoriaDeUnProyectoEstado0() throws Exception {
        final ActivityPreguntas a = abrir(0);
        // The default of true makes this assertion fail if the extra is absent, so a state 0
        // project must pass preauditoria explicitly as false.
        assertFalse(intentPreguntas.getBooleanExtra("preauditoria", true));
        // Checklist: Si, N/A, a No filing a new question under Estructura (the placeholder is refused)
        Pantalla.pulsar(fila(a, 0), R.id.btnPreguntaSi);
        Pantalla.pulsar(fila(a, 2), R.id.btnPreguntaNA);
        Pantalla.pulsar(fila(a, 1), R.id.btnPreguntaNo);
        // The next started activity's intent is used twice: as input to ActivityNuevaPregunta, and
        // in devolver as the request its result answers.
        Intent i = Pantalla.siguiente(a);
        ActivityNuevaPregunta nueva = Robolectric.buildActivity(ActivityNuevaPregunta.class, i).setup().get();
        Spinner sp = (Spinner) nueva.findViewById(R.id.spNuevaPreguntaTipo);
        // Position 0 is refused with a toast and the screen stays open, so position 2 can be tried
        // on the same activity.
        sp.setSelection(0);
        Pantalla.pulsar(nueva, R.id.btnNuevaPreguntaAceptar);
        assertEquals("Seleccione un tipo válido", ShadowToast.getTextOfLatestToast());
        sp.setSelection(2);
        Pantalla.pulsar(nueva, R.id.btnNuevaPreguntaAceptar);
        devolver(a, i, nueva);
        // After the result comes back, the question list's type spinner is on position 1 and the
        // new question shows as row 1.
        assertEquals(1, ((Spinner) a.findViewById(R.id.spPreguntasTipo)).getSelectedItemPosition());
        assertEquals("¿Señalización de seguridad visible?", nombre(fila(a, 1)).getText().toString());
        // Non-fixed question: No, plan 2 in the dialog, camera photo
        Pantalla.pulsar(fila(a, 0), R.id.btnPreguntaNo);
        Dialog d = ShadowDialog.getLatestDialog();
        GridView gv = (GridView) d.findViewById(R.id.gvDialogoPlanos);
        // The dialog lists the project's two plans. Row 1 is plan 2, which later shows up as
        // getIdplano, and pressing it must close the dialog.
        assertEquals(2, gv.getAdapter().getCount());
        Pantalla.pulsar(gv.getAdapter().getView(1, null, gv), R.id.btnFilaDialogoPlano);
        assertFalse(d.isShowing());
        Pantalla.fotografiar(a);
        // The arrow opens FichaPreguntaNo, where a note is saved
        Pantalla.pulsar(fila(a, 0), R.id.llPreguntaFlecha);
        i = Pantalla.siguiente(a);
        FichaPreguntaNo ficha = Robolectric.buildActivity(FichaPreguntaNo.class, i).setup().get();
        ((EditText) ficha.findViewById(R.id.etFichaPreguntaNota)).setText("Grieta de 2 mm");
        Pantalla.pulsar(ficha, R.id.btnFichaPreguntaGuardarNota);
        devolver(a, i, ficha);
        // "Cambiar todo" shows the plan dialog again for that question
        Pantalla.pulsar(fila(a, 0), R.id.llPreguntaFlecha);
        i = Pantalla.siguiente(a);
        ficha = Robolectric.buildActivity(FichaPreguntaNo.class, i).setup().get();
        Pantalla.pulsar(ficha, R.id.btnFichaPreguntaCambiarTodo);
        devolver(a, i, ficha);
        assertTrue(ShadowDialog.getLatestDialog() != d && ShadowDialog.getLatestDialog().isShowing());

        // After the send, project row 0 shows the yellow circle, project 1 has no local questions
        // left, and the server holds project 1 in state 1.
        ListView lv = enviarYRecargar(a);
        assertEquals(R.drawable.circleamarillo, circulo(lv, 0));
        assertTrue(new PersonalDbHelper(a).getPreguntasByProyecto(1).isEmpty());
        assertEquals(1, Manejador.getProyectos("1").get(0).getEstado());
        ArrayList<Pregunta> pendientes = Manejador.getPreguntas(1);
        assertEquals(2, pendientes.size());
        // The first pending question is the one answered No: server id 4, respuesta 0, plan 2, the
        // saved note and an uploaded photo path.
        Pregunta p = pendientes.get(0);
        assertEquals(4, p.getIdServidor());
        assertEquals(0, p.getRespuesta());
        assertEquals(2, p.getIdplano());
        assertEquals("Grieta de 2 mm", p.getNotas());
        assertTrue(p.getFoto().contains("/img/subida"));
        // The second is the question created on the new-question screen under type 2, stored as
        // not fixed.
        p = pendientes.get(1);
        assertEquals("¿Señalización de seguridad visible?", p.getNombre());
        assertEquals(2, p.getIdTipo());
        assertEquals(0, p.getFija());
    }

    @Test
    public void revisionDeUnProyectoEstado1() throws Exception {
        ActivityPreguntas a = abrir(1);
        Spinner sp = (Spinner) a.findViewById(R.id.spPreguntasTipo);
        // Each spinner change needs the main looper idled before the first row is read, otherwise
        // the list still shows the previous type.
        sp.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Humedad en forjado", nombre(fila(a, 0)).getText().toString());
        Pantalla.pulsar(fila(a, 0), R.id.btnPreguntaSi);
        sp.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pintura desconchada", nombre(fila(a, 0)).getText().toString());
        Pantalla.pulsar(fila(a, 0), R.id.btnPreguntaSi);

        // Project row 1 turns green and its server state goes to 2. Every question of project 2
        // must then have respuesta 1, with the question's name as the failure message.
        assertEquals(R.drawable.circleverde, circulo(enviarYRecargar(a), 1));
        assertEquals(2, Manejador.getProyectos("1").get(1).getEstado());
        for (Pregunta p : Manejador.getPreguntas(2)) {
            assertEquals(p.getNombre(), 1, p.getRespuesta());
        }
    }

    @Test
    public void reglasDeLasPreguntasYEnvioFallido() throws Exception {
        // Opens ActivityPreguntas from a bare Activity with the first project as extra, skipping
        // the main screen. main and intentPreguntas therefore stay unset here, so enviarYRecargar
        // cannot be used in this test.
        final ActivityPreguntas a = preguntas(new Intent(Robolectric.setupActivity(Activity.class), ActivityPreguntas.class)
                .putExtra("proyecto", Manejador.getProyectos("1").get(0)));
        // Answer codes in the local DB: Si 1, N/A 2, unanswered -1
        Pantalla.pulsar(fila(a, 0), R.id.btnPreguntaSi);
        Pantalla.pulsar(fila(a, 2), R.id.btnPreguntaNA);
        PersonalDbHelper db = new PersonalDbHelper(a);
        // Type 1 of project 1 has three rows whose answers follow the two clicks above, with row 1
        // left unanswered.
        ArrayList<Pregunta> checklist = db.getPreguntasByIdTipo(1, 1);
        assertEquals(3, checklist.size());
        assertEquals(1, checklist.get(0).getRespuesta());
        assertEquals(-1, checklist.get(1).getRespuesta());
        assertEquals(2, checklist.get(2).getRespuesta());
        assertEquals(1, db.getPreguntasByIdTipo(2, 1).size());
        assertEquals(2, db.getPlanosByProyecto(1).size());
        // An update touches only its own row
        Pregunta p = checklist.get(1);
        p.setNotas("nota");
        // Passing 4 moves this row: afterwards it is found under type 4 with its note, and type 1
        // drops from three rows to two.
        db.modificarPreguntaByIdPregunta(p, 4);
        assertEquals("nota", db.getPreguntasByIdTipo(4, 1).get(0).getNotas());
        assertEquals(2, db.getPreguntasByIdTipo(1, 1).size());
        // A document icon opens its attachment
        Pantalla.pulsar(fila(a, 0), R.id.ivDoc1);
        // The attachment opens through an activity whose data string ends with the document's path
        // on the server.
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().endsWith("/img/doc1.png"));

        // Rows through one recycled view: {fija, respuesta, Si, No, N/A background (0 = N/A gone), colour, arrow}
        int c = R.drawable.botoncompleto, no = R.drawable.botonnocompleto, si = R.drawable.botonsicompleto;
        // Each case row is {fija, respuesta, Si background, No background, N/A background, name
        // colour, arrow visibility}. N/A shows only on fixed questions, and No turns to
        // botonnocompleto on respuesta 0. The name is red only in case 3, the photo-less No, and
        // the arrow shows only in case 4, a non-fixed No with a photo.
        int[][] casos = {{1, -1, c, c, c, Color.BLACK, View.INVISIBLE}, {1, 2, c, c, si, Color.BLACK, View.INVISIBLE},
                {0, 0, c, no, 0, Color.RED, View.INVISIBLE}, {0, 0, c, no, 0, Color.BLACK, View.VISIBLE},
                {0, 1, si, c, 0, Color.BLACK, View.INVISIBLE}, {1, 0, c, no, c, Color.BLACK, View.INVISIBLE}};
        ArrayList<Pregunta> lista = new ArrayList<>();
        AdaptadorPreguntas ad = new AdaptadorPreguntas(a, R.layout.fila_preguntas, lista);
        // The same view is passed back into getView every round, so each case also proves that a
        // recycled row drops the previous case's state.
        View v = null;
        for (int[] e : casos) {
            Pregunta q = new Pregunta();
            q.setFija(e[0]);
            q.setRespuesta(e[1]);
            q.setFoto(lista.size() == 2 ? "" : "foto.jpg"); // the third case has no photo
            q.setAdjunto1("");
            q.setAdjunto2("");
            q.setAdjunto3("");
            lista.add(q);
            v = ad.getView(lista.size() - 1, v, null);
            String caso = "caso " + lista.size();
            assertEquals(caso, e[2], fondo(v, R.id.btnPreguntaSi));
            assertEquals(caso, e[3], fondo(v, R.id.btnPreguntaNo));
            // A zero in the N/A column means the button must be GONE, and its background is then
            // not checked.
            assertEquals(caso, e[4] == 0 ? View.GONE : View.VISIBLE, v.findViewById(R.id.btnPreguntaNA).getVisibility());
            if (e[4] != 0) assertEquals(caso, e[4], fondo(v, R.id.btnPreguntaNA));
            assertEquals(caso, e[5], nombre(v).getCurrentTextColor());
            assertEquals(caso, e[6], v.findViewById(R.id.llPreguntaFlecha).getVisibility());
        }

        // A failed send shows a toast and keeps the answers
        servidor.parar();
        // With the server stopped, the screen must stay open and all five local questions must
        // keep their answers, checked here on the first checklist row.
        a.findViewById(R.id.btnPreguntasEnviar).performClick();
        Pantalla.esperarToast("Error enviando datos");
        assertFalse(a.isFinishing());
        assertEquals(5, db.getPreguntasByProyecto(1).size());
        assertEquals(1, db.getPreguntasByIdTipo(1, 1).get(0).getRespuesta());

        // "No" on a fixed question: the first type, right after the placeholder, takes the new one
        Pantalla.pulsar(fila(a, 0), R.id.btnPreguntaNo);
        ActivityNuevaPregunta nueva = Robolectric.buildActivity(ActivityNuevaPregunta.class, Pantalla.siguiente(a)).setup().get();
        ((Spinner) nueva.findViewById(R.id.spNuevaPreguntaTipo)).setSelection(1);
        Pantalla.pulsar(nueva, R.id.btnNuevaPreguntaAceptar);
        assertTrue(nueva.isFinishing());
        // The question created on the device lands third under type 1 with server id -1.
        assertEquals(-1, db.getPreguntasByIdTipo(1, 1).get(2).getIdServidor());
        // A plan stored without a bitmap loads as null
        db.insertarPlano(null, 9);
        assertEquals(null, db.getPlanosByProyecto(9).get(0));

        // Leaving FichaPreguntaNo while its photo still loads closes the progress dialog
        Pregunta conFoto = new Pregunta();
        // The photo URL points at the running server so the screen starts a real load.
        conFoto.setFoto(servidor.direccion() + "img/foto1.png");
        conFoto.setNotas("");
        Pantalla.retenerTareas();
        ActivityController<FichaPreguntaNo> ficha = Robolectric.buildActivity(FichaPreguntaNo.class,
                new Intent().putExtra("pregunta", conFoto)).setup();
        Dialog cargando = ShadowDialog.getLatestDialog();
        assertTrue(cargando.isShowing());
        // The full pause, stop and destroy sequence is what must dismiss the loading dialog.
        ficha.pause().stop().destroy();
        assertFalse(cargando.isShowing());
    }

    // LogIn -> MainActivity -> drawer 0 -> project row -> dialog's positive button -> ActivityPreguntas
    private ActivityPreguntas abrir(int proyecto) throws Exception {
        main = Pantalla.abrirMain();
        Pantalla.pulsarCajon(main, 0);
        // Waits for the project list to load before abrirProyecto picks a row; the returned list
        // is not needed here.
        listaProyectos(null);
        intentPreguntas = Pantalla.abrirProyecto(main, proyecto);
        return preguntas(intentPreguntas);
    }

    private static ActivityPreguntas preguntas(Intent intent) throws Exception {
        final ActivityPreguntas a = Robolectric.buildActivity(ActivityPreguntas.class, intent).setup().get();
        // Polls until the question list has an adapter, because it may still be unset when setup
        // returns.
        Pantalla.esperar(new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) a.findViewById(R.id.lvPreguntas)).getAdapter() != null;
            }
        });
        return a;
    }

    // The loaded project list of a FragmentoProyectos other than the one showing antes
    private ListView listaProyectos(final ListView antes) throws Exception {
        Pantalla.esperar(new Callable<Boolean>() {
            public Boolean call() {
                ListView lv = (ListView) main.findViewById(R.id.lvProyectos);
                // Requiring a list other than antes makes the helper wait for the reloaded
                // fragment instead of returning the stale one. When antes is null, any loaded list
                // qualifies.
                return lv != null && lv != antes && lv.getAdapter() != null;
            }
        });
        return (ListView) main.findViewById(R.id.lvProyectos);
    }

    // Send, check RESULT_OK, hand it to FragmentoProyectos and return its reloaded list
    private ListView enviarYRecargar(final ActivityPreguntas a) throws Exception {
        a.findViewById(R.id.btnPreguntasEnviar).performClick();
        Pantalla.esperar(new Callable<Boolean>() {
            public Boolean call() {
                // The error toast also ends the wait, so a failed send fails at the RESULT_OK
                // assertion instead of polling on.
                return a.isFinishing() || ShadowToast.showedToast("Error enviando datos");
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Captured before the result is delivered, so listaProyectos can tell the reloaded list
        // apart from this one.
        ListView antes = (ListView) main.findViewById(R.id.lvProyectos);
        shadowOf(main).receiveResult(intentPreguntas, Activity.RESULT_OK, null);
        return listaProyectos(antes);
    }

    private static void devolver(Activity a, Intent pedido, Activity hija) {
        assertTrue(hija.isFinishing());
        // Delivers the child's result code and intent to the parent as the answer to pedido, the
        // way a return to the parent would.
        shadowOf(a).receiveResult(pedido, shadowOf(hija).getResultCode(), shadowOf(hija).getResultIntent());
    }

    private static View fila(ActivityPreguntas a, int posicion) {
        ListView lv = (ListView) a.findViewById(R.id.lvPreguntas);
        // Builds a new row for the position on every call, with no view to recycle.
        return lv.getAdapter().getView(posicion, null, lv);
    }

    private static TextView nombre(View fila) {
        return (TextView) fila.findViewById(R.id.tvPreguntaNombre);
    }

    private static int fondo(View fila, int id) {
        // Resource id the background drawable was created from, so it can be compared with the
        // drawables in the case table.
        return shadowOf(fila.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static int circulo(ListView lv, int posicion) {
        View v = lv.getAdapter().getView(posicion, null, lv);
        // Resource id of the project row's status circle, such as circleamarillo or circleverde.
        return shadowOf(((ImageView) v.findViewById(R.id.ivProyectoImagen)).getDrawable()).getCreatedFromResId();
    }
}
