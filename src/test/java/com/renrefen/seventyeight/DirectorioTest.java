/*
 * Robolectric tests of the lists in FragmentoClientes, FragmentoSubcontratas, FragmentoIngenierias
 * and FragmentoTrabajos inside MainActivity. mostrar swaps each fragment in with cambiarFragmento
 * and polls until its ListView has an adapter. The rows are then compared with what Manejador
 * returns from the server. Each row's image must be either a 160-pixel-wide server logo or the
 * app's circle drawable, and the last test stops the server to check the error toast and the unset
 * adapter.
 */
package com.renrefen.seventyeight;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrefen.seventyeight.entidades.Cliente;
import com.renrefen.seventyeight.fragmentos.FragmentoClientes;
import com.renrefen.seventyeight.fragmentos.FragmentoIngenierias;
import com.renrefen.seventyeight.fragmentos.FragmentoSubcontratas;
import com.renrefen.seventyeight.fragmentos.FragmentoTrabajos;
import com.renrefen.seventyeight.manejadores.Manejador;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import firma.ServidorFirma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DirectorioTest {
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
    public void listasDelServidorConNombreYLogo() throws Exception {
        MainActivity main = Pantalla.abrirMain();
        // Decoded once as the reference that fallback images are compared with through sameAs.
        Bitmap circulo = BitmapFactory.decodeResource(main.getResources(), R.drawable.circle);
        Fragment[] fragmentos = {new FragmentoClientes(), new FragmentoSubcontratas(), new FragmentoIngenierias()};
        // Filled in the same order as fragmentos, so index f pairs each fragment with its expected
        // rows.
        ArrayList<ArrayList<Cliente>> delServidor = new ArrayList<>();
        delServidor.add(Manejador.getClientes());
        delServidor.add(Manejador.getSubcontratas());
        delServidor.add(Manejador.getIngenierias());
        int logos = 0, circulos = 0;
        for (int f = 0; f < 3; f++) {
            // All three fragments use the lvClientes list id, so one loop covers them.
            ListView lv = mostrar(main, fragmentos[f], R.id.lvClientes);
            ArrayList<Cliente> esperados = delServidor.get(f);
            assertEquals(esperados.size(), lv.getAdapter().getCount());
            for (int i = 0; i < esperados.size(); i++) {
                String url = esperados.get(i).getImagenUrl();
                View fila = lv.getAdapter().getView(i, null, lv);
                assertEquals(esperados.get(i).getNombre(), texto(fila, R.id.tvClienteNombre));
                Bitmap bm = ((BitmapDrawable) ((ImageView) fila.findViewById(R.id.ivClienteImagen)).getDrawable()).getBitmap();
                if (!url.isEmpty() && !url.endsWith("logo4.png")) {
                    // The logo the server holds (160x120), also after a logo that it lacks; entries
                    // without a logo, or whose logo can't be fetched, get the circle.
                    assertEquals(160, bm.getWidth());
                    logos++;
                } else {
                    assertTrue(esperados.get(i).getNombre() + " muestra el círculo", bm != null && bm.sameAs(circulo));
                    circulos++;
                }
            }
        }
        // Both branches must run at least once, so the server data must exercise logos and the
        // circle fallback.
        assertTrue(logos > 0 && circulos > 0);
    }

    @Test
    public void trabajosDeEjemplo() throws Exception {
        MainActivity main = Pantalla.abrirMain();
        ListView lv = mostrar(main, new FragmentoTrabajos(), R.id.lvTrabajos);
        assertEquals(10, lv.getAdapter().getCount());
        // Row 3's title, description and date all carry the row number, which checks both the row
        // order and the text fields.
        View fila = lv.getAdapter().getView(3, null, lv);
        assertEquals("Titulo para trabajo 3", texto(fila, R.id.tvTrabajoTitulo));
        assertEquals("Esto es una descripción para el trabajo 3", texto(fila, R.id.tvTrabajoDescripcion));
        assertEquals("3/3/3", texto(fila, R.id.tvTrabajoFecha));
    }

    @Test
    public void servidorInalcanzableMuestraError() throws Exception {
        MainActivity main = Pantalla.abrirMain();
        // The server is cut only after abrirMain, so the login has already succeeded and only the
        // list loads fail.
        Pantalla.sinServidor();
        Fragment[] fragmentos = {new FragmentoClientes(), new FragmentoSubcontratas(), new FragmentoIngenierias()};
        for (Fragment fr : fragmentos) {
            main.cambiarFragmento(fr);
            Pantalla.esperarToast("Error al obtener los datos");
            // After the error the adapter stays null, so no rows are shown.
            assertEquals(null, ((ListView) fr.getView().findViewById(R.id.lvClientes)).getAdapter());
        }
    }

    private static ListView mostrar(MainActivity main, final Fragment fr, final int idLista) throws Exception {
        main.cambiarFragmento(fr);
        Pantalla.esperar(new Callable<Boolean>() {
            public Boolean call() {
                // getView is null until the fragment's view exists, so it is checked before the
                // list is looked up.
                return fr.getView() != null && ((ListView) fr.getView().findViewById(idLista)).getAdapter() != null;
            }
        });
        return (ListView) fr.getView().findViewById(idLista);
    }

    private static String texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }
}
