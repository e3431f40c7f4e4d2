/*
 * Each public method turns its arguments into name/value pairs and hands them to pedir, which
 * URL-encodes them into a form body; enviar posts that body and returns the response text. Readers
 * parse that text with org.json into entity lists, and writers pass it to resultado to get the "r"
 * number. Photo uploads take a different route, subirFoto, which reads a whole file and posts its
 * raw bytes. The class keeps no state between calls. Every call blocks until it finishes, and
 * network, HTTP and JSON failures all surface as exceptions.
 */
package com.renrefen.seventyeight.manejadores;

import com.renrefen.seventyeight.entidades.AvanceObra;
import com.renrefen.seventyeight.entidades.Cliente;
import com.renrefen.seventyeight.entidades.Foto;
import com.renrefen.seventyeight.entidades.Informe;
import com.renrefen.seventyeight.entidades.KilometrajeLista;
import com.renrefen.seventyeight.entidades.Pregunta;
import com.renrefen.seventyeight.entidades.Proyecto;
import com.renrefen.seventyeight.entidades.Ticket;
import com.renrefen.seventyeight.entidades.TicketLista;
import com.renrefen.seventyeight.entidades.Tipo;
import com.renrefen.seventyeight.entidades.Trabajador;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Acceso al servidor de la empresa. Cada método hace una petición HTTP (formulario POST, respuesta
 * JSON) a la dirección de la propiedad del sistema "seventyeight.server". Las escrituras responden
 * {"r": n}, donde -1 es un rechazo. Sin conexión o con un código HTTP distinto de 200 se lanza una
 * excepción.
 */
public class Manejador {

    private static String direccion() {
        String base = System.getProperty("seventyeight.server", "http://localhost:8078/");
        return base.endsWith("/") ? base : base + "/";
    }

    /*********************************************************************
     * PETICIONES
     *********************************************************************/

    // POST de un formulario con los pares nombre, valor; devuelve el cuerpo de la respuesta.
    private static String pedir(String ruta, String... pares) throws Exception {
        // pares alternates names and values, so an odd count makes pares[i + 1] throw
        // ArrayIndexOutOfBoundsException on the last name. A null value is sent as empty:
        // ("email", "a@b", "password", null) gives "email=a%40b&password=". No pairs at all yields
        // an empty body, which is what empresas sends.
        StringBuilder cuerpo = new StringBuilder();
        for (int i = 0; i < pares.length; i += 2) {
            if (cuerpo.length() > 0) cuerpo.append('&');
            String valor = pares[i + 1] == null ? "" : pares[i + 1];
            cuerpo.append(URLEncoder.encode(pares[i], "UTF-8")).append('=').append(URLEncoder.encode(valor, "UTF-8"));
        }
        return enviar(ruta, "application/x-www-form-urlencoded; charset=UTF-8", cuerpo.toString().getBytes("UTF-8"));
    }

    // Sube el fichero de la foto como cuerpo de la petición; el id va en la dirección.
    private static int subirFoto(String ruta, String rutaFoto, int id) throws Exception {
        File f = new File(rutaFoto);
        // The cast to int limits the photo to files under 2 GB; the whole file is held in memory
        // before sending.
        byte[] datos = new byte[(int) f.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(f));
        try {
            // readFully keeps reading until the array is full, so a file that shrinks meanwhile
            // throws EOFException instead of sending a truncated photo; the finally closes the
            // stream either way.
            in.readFully(datos);
        } finally {
            in.close();
        }
        // The reply is the same {"r": n} JSON that the form writes return.
        return resultado(enviar(ruta + "?id=" + id, "image/jpeg", datos));
    }

    private static String enviar(String ruta, String tipo, byte[] datos) throws Exception {
        // A new connection per call; the disconnect in the finally releases it whether the request
        // succeeds or throws.
        HttpURLConnection con = (HttpURLConnection) new URL(direccion() + ruta).openConnection();
        try {
            // Up to 10 s to connect and 30 s without data while reading before a
            // SocketTimeoutException ends the call.
            con.setConnectTimeout(10000);
            con.setReadTimeout(30000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", tipo);
            // Fixed-length mode sends Content-Length and streams the body instead of buffering it;
            // the single write of the whole array matches that length exactly, and writing more or
            // fewer bytes would fail.
            con.setFixedLengthStreamingMode(datos.length);
            OutputStream out = con.getOutputStream();
            out.write(datos);
            out.close();
            // Any status other than 200, other 2xx codes included, becomes an IOException, so
            // callers never parse an error page.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Respuesta " + con.getResponseCode() + " de " + ruta);
            }
            InputStream in = con.getInputStream();
            ByteArrayOutputStream res = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) res.write(buf, 0, n);
            in.close();
            // The body is always decoded as UTF-8, whatever charset the server declares.
            return res.toString("UTF-8");
        } finally {
            con.disconnect();
        }
    }

    // El número de la respuesta de una escritura (-1 = rechazada).
    private static int resultado(String json) throws Exception {
        // getInt throws when the reply has no "r" or it is not numeric, so a malformed reply
        // surfaces as an exception rather than as -1.
        return new JSONObject(json).getInt("r");
    }

    // Para los métodos cuyos llamadores solo capturan excepciones.
    private static int comprobar(int r) throws Exception {
        // Only -1 is turned into an exception; any other value, 0 included, passes through, e.g.
        // insertarTicket returns a new id of 57 unchanged.
        if (r == -1) throw new Exception("El servidor ha rechazado la petición");
        return r;
    }

    /*********************************************************************
     * USUARIO Y PROYECTOS
     *********************************************************************/

    /**
     * [0] tipo de usuario ("-1" si el email o la contraseña no son correctos), [1] nombre,
     * [2] idusuario.
     */
    public static String[] logIn(String user, String pass) throws Exception {
        // tipo is required, since getString throws if it is absent, while nombre and idusuario
        // default to "", so a reply carrying only tipo "-1" still parses.
        JSONObject o = new JSONObject(pedir("login", "email", user, "password", pass));
        return new String[]{o.getString("tipo"), o.optString("nombre", ""), o.optString("idusuario", "")};
    }

    public static ArrayList<Proyecto> getProyectos(String idUsuario) throws Exception {
        // Each item must carry id, nombre, cliente and estado, or the whole list fails with a
        // JSONException.
        JSONArray a = new JSONArray(pedir("proyectos", "idusuario", idUsuario));
        ArrayList<Proyecto> lista = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Proyecto p = new Proyecto();
            p.setId(o.getInt("id"));
            p.setNombre(o.getString("nombre"));
            p.setCliente(o.getString("cliente"));
            p.setEstado(o.getInt("estado"));
            lista.add(p);
        }
        return lista;
    }

    // Los proyectos en los que el usuario apunta tickets y kilometraje: los suyos.
    public static ArrayList<Proyecto> getProyectosTickets(String idUsuario) throws Exception {
        // Delegates to getProyectos, so both send the same request and return the same projects in
        // the same order.
        return getProyectos(idUsuario);
    }

    /*********************************************************************
     * AUDITORÍA
     *********************************************************************/

    // Tipos de pregunta; el primero es la lista fija.
    public static ArrayList<Tipo> getTipos(int idProyecto) throws Exception {
        // The list keeps the server's order, which matters because the first entry is taken as the
        // fixed list.
        JSONArray a = new JSONArray(pedir("tipos", "idproyecto", "" + idProyecto));
        ArrayList<Tipo> lista = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            Tipo t = new Tipo();
            t.setId(a.getJSONObject(i).getInt("id"));
            t.setNombre(a.getJSONObject(i).getString("nombre"));
            lista.add(t);
        }
        return lista;
    }

    // Estado 0: todas las preguntas del proyecto; estado 1: las no fijas pendientes.
    public static ArrayList<Pregunta> getPreguntas(int idProyecto) throws Exception {
        JSONArray a = new JSONArray(pedir("preguntas", "idproyecto", "" + idProyecto));
        ArrayList<Pregunta> lista = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Pregunta p = new Pregunta();
            // The server's "id" goes to idServidor; the local id is left at 0.
            p.setIdServidor(o.getInt("id"));
            p.setIdTipo(o.getInt("idtipo"));
            p.setNombre(o.getString("nombre"));
            p.setFija(o.getInt("fija"));
            p.setRespuesta(o.getInt("respuesta"));
            // Every key is required: a question missing any of them makes the whole list fail.
            p.setFoto(o.getString("foto"));
            p.setPlano(o.getString("plano"));
            p.setNotas(o.getString("notas"));
            p.setAdjunto1(o.getString("adjunto1"));
            p.setAdjunto2(o.getString("adjunto2"));
            p.setAdjunto3(o.getString("adjunto3"));
            p.setX(o.getInt("x"));
            p.setY(o.getInt("y"));
            p.setAncho(o.getInt("ancho"));
            p.setAlto(o.getInt("alto"));
            p.setIdplano(o.getInt("idplano"));
            p.setIdproyecto(o.getInt("idproyecto"));
            lista.add(p);
        }
        return lista;
    }

    public static ArrayList<Foto> getPlanos(int idProyecto) throws Exception {
        return fotos(pedir("planos", "idproyecto", "" + idProyecto));
    }

    private static ArrayList<Foto> fotos(String json) throws Exception {
        // Shared by getPlanos and getFotosWR; each entry needs an integer id and a url.
        JSONArray a = new JSONArray(json);
        ArrayList<Foto> lista = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            Foto f = new Foto();
            f.setId(a.getJSONObject(i).getInt("id"));
            f.setUrl(a.getJSONObject(i).getString("url"));
            lista.add(f);
        }
        return lista;
    }

    // Crea (idServidor -1) o actualiza la pregunta; devuelve su id en el servidor o -1.
    public static int enviarPregunta(Pregunta p, int idProyecto) throws Exception {
        // The photo and attachments are not part of this form. Null notas, plano or nombre go as
        // empty values through pedir. The returned r is not checked here, so a -1 reaches the
        // caller as a number.
        return resultado(pedir("enviarpregunta", "idproyecto", "" + idProyecto,
                "idservidor", "" + p.getIdServidor(), "idtipo", "" + p.getIdTipo(), "nombre", p.getNombre(),
                "fija", "" + p.getFija(), "respuesta", "" + p.getRespuesta(), "notas", p.getNotas(),
                "plano", p.getPlano(), "x", "" + p.getX(), "y", "" + p.getY(), "ancho", "" + p.getAncho(),
                "alto", "" + p.getAlto(), "idplano", "" + p.getIdplano()));
    }

    // 1 bien, -1 rechazada.
    public static int uploadFotoPregunta(String rutaFoto, int idPregunta) throws Exception {
        return subirFoto("fotopregunta", rutaFoto, idPregunta);
    }

    // tipo: "auditoria", "preauditoria" o "revision"; devuelve el nuevo estado o -1.
    public static int finalizarAuditoria(int idProyecto, String tipo) throws Exception {
        // Returns the raw r without comprobar, so the caller has to check for -1.
        return resultado(pedir("finalizar", "idproyecto", "" + idProyecto, "tipo", tipo));
    }

    /*********************************************************************
     * TRABAJADORES
     *********************************************************************/

    public static ArrayList<Trabajador> getTrabajadores(String idProyecto) throws Exception {
        JSONArray a = new JSONArray(pedir("trabajadores", "idproyecto", idProyecto));
        ArrayList<Trabajador> lista = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Trabajador t = new Trabajador();
            t.setId(o.getInt("id"));
            t.setNombre(o.getString("nombre"));
            t.setEmpresa(o.getString("empresa"));
            // Only the exact text "1" counts as present; anything else is false.
            t.setPresente(o.getString("presente").equals("1"));
            t.setEstado(o.getInt("estado"));
            lista.add(t);
        }
        return lista;
    }

    // 1 bien, -1 rechazada.
    public static int subirTrabajador(int idTrabajador, boolean presente, int idProyecto, double latitud, double longitud) throws Exception {
        // Coordinates go through Double.toString: 40.4168 gives "40.4168", while very small values
        // use exponent form, e.g. 0.0001 gives "1.0E-4".
        return resultado(pedir("subirtrabajador", "id", "" + idTrabajador, "presente", presente ? "1" : "0",
                "idproyecto", "" + idProyecto, "latitud", "" + latitud, "longitud", "" + longitud));
    }

    /*********************************************************************
     * INFORME
     *********************************************************************/

    public static Informe getInforme(int idProyecto) throws Exception {
        JSONObject o = new JSONObject(pedir("informe", "idproyecto", "" + idProyecto));
        Informe informe = new Informe();
        informe.setAntecedentes(o.getString("antecedentes"));
        informe.setEntregaCliente(o.getString("entregacliente"));
        informe.setEntrega(o.getString("entrega"));
        informe.setPuntosCriticos(o.getString("puntoscriticos"));
        informe.setDesarrolloObra(o.getString("desarrolloobra"));
        informe.setFecha(o.getString("fecha"));
        informe.setControlEconomico(o.getString("controleconomico"));
        informe.setAsistentes(o.getString("asistentes"));
        // As with presente, only "1" maps to true.
        informe.setEstado(o.getString("estado").equals("1"));
        return informe;
    }

    // 1 bien, -1 rechazada.
    public static int enviarInforme(int idProyecto, Informe informe) throws Exception {
        // The boolean estado goes back as "1" or "0", the same encoding getInforme reads.
        return resultado(pedir("enviarinforme", "idproyecto", "" + idProyecto,
                "antecedentes", informe.getAntecedentes(), "entregacliente", informe.getEntregaCliente(),
                "entrega", informe.getEntrega(), "puntoscriticos", informe.getPuntosCriticos(),
                "desarrolloobra", informe.getDesarrolloObra(), "fecha", informe.getFecha(),
                "controleconomico", informe.getControlEconomico(), "asistentes", informe.getAsistentes(),
                "estado", informe.isEstado() ? "1" : "0"));
    }

    /*********************************************************************
     * WEEKLY REPORT
     *********************************************************************/

    public static ArrayList<AvanceObra> getAvancesWR(int idProyecto) throws Exception {
        JSONArray a = new JSONArray(pedir("avances", "idproyecto", "" + idProyecto));
        ArrayList<AvanceObra> lista = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            AvanceObra av = new AvanceObra();
            av.setId(a.getJSONObject(i).getInt("id"));
            av.setNombre(a.getJSONObject(i).getString("nombre"));
            av.setPorcentaje(a.getJSONObject(i).getInt("porcentaje"));
            lista.add(av);
        }
        return lista;
    }

    // Los planos del proyecto, a cada uno de los cuales se sube una foto de la semana.
    public static ArrayList<Foto> getFotosWR(String idProyecto) throws Exception {
        return fotos(pedir("fotoswr", "idproyecto", idProyecto));
    }

    public static void actualizaAvanceWR(int idAvance, int porcentaje) throws Exception {
        // comprobar throws on -1, so returning normally is the only sign of success.
        comprobar(resultado(pedir("actualizaavance", "id", "" + idAvance, "porcentaje", "" + porcentaje)));
    }

    public static void uploadFotoWR(String rutaFoto, int idPlano) throws Exception {
        comprobar(subirFoto("fotowr", rutaFoto, idPlano));
    }

    /**
     * Like the other weekly writes, a rejection surfaces as an exception rather than a return
     * value.
     */
    public static void confirmaWeekly(int idProyecto) throws Exception {
        comprobar(resultado(pedir("confirmaweekly", "idproyecto", "" + idProyecto)));
    }

    /*********************************************************************
     * TICKETS
     *********************************************************************/

    public static ArrayList<TicketLista> getTickets(String idProyecto, String idUsuario) throws Exception {
        // Both ids are sent as text exactly as given; a null becomes an empty value through pedir.
        JSONArray a = new JSONArray(pedir("tickets", "idproyecto", idProyecto, "idusuario", idUsuario));
        ArrayList<TicketLista> lista = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            TicketLista t = new TicketLista();
            t.setId(o.getString("id"));
            t.setFecha(o.getString("fecha"));
            t.setTipoGasto(o.getString("tipogasto"));
            t.setValor(o.getString("valor"));
            lista.add(t);
        }
        return lista;
    }

    public static Ticket getTicketsDetalles(String idTicket) throws Exception {
        JSONObject o = new JSONObject(pedir("ticket", "id", idTicket));
        Ticket t = new Ticket();
        t.setFecha(o.getString("fecha"));
        t.setValor(o.getString("valor"));
        t.setDescripcion(o.getString("descripcion"));
        t.setFactura(o.getString("factura"));
        t.setTipogasto(o.getString("tipogasto"));
        t.setConcepto(o.getString("concepto"));
        t.setImagen(o.getString("imagen"));
        return t;
    }

    // Devuelve el id del ticket nuevo; un rechazo lanza una excepción.
    public static int insertarTicket(String idProyecto, String idUsuario, String fecha, String tipoGasto, String concepto,
                                     String total, String descripcion, String factura) throws Exception {
        // Unlike insertaKilometraje, a rejection here throws, so any value returned is a real id.
        return comprobar(resultado(pedir("insertarticket", "idproyecto", idProyecto, "idusuario", idUsuario,
                "fecha", fecha, "tipogasto", tipoGasto, "concepto", concepto, "valor", total,
                "descripcion", descripcion, "factura", factura)));
    }

    public static void editarTicket(String idProyecto, String idUsuario, String fecha, String tipoGasto, String concepto,
                                    String total, String descripcion, String idTicket, String factura) throws Exception {
        // The ticket id is sent as id; the other fields match insertarTicket's.
        comprobar(resultado(pedir("editarticket", "id", idTicket, "idproyecto", idProyecto, "idusuario", idUsuario,
                "fecha", fecha, "tipogasto", tipoGasto, "concepto", concepto, "valor", total,
                "descripcion", descripcion, "factura", factura)));
    }

    public static void uploadFotoTICKET(String rutaFoto, int idTicket) throws Exception {
        comprobar(subirFoto("fototicket", rutaFoto, idTicket));
    }

    // 1 bien, -1 rechazada.
    public static int borrarTickets(String idTicket) throws Exception {
        // Returns -1 instead of throwing, so the caller must compare the result.
        return resultado(pedir("borrarticket", "id", idTicket));
    }

    // Envía los tickets del usuario; devuelve cuántos, -1 si no se han podido enviar.
    public static int enviarTickets(String idUsuario) throws Exception {
        // A count of 0 is a valid success, distinct from the -1 failure.
        return resultado(pedir("enviartickets", "idusuario", idUsuario));
    }

    /*********************************************************************
     * KILOMETRAJE
     *********************************************************************/

    public static ArrayList<KilometrajeLista> getKilometrajes(String idProyecto, String idUsuario) throws Exception {
        JSONArray a = new JSONArray(pedir("kilometrajes", "idproyecto", idProyecto, "idusuario", idUsuario));
        ArrayList<KilometrajeLista> lista = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            // Uses the same field mapping as getKilometraje, so the list rows and the edit screen
            // read identical keys.
            lista.add(kilometraje(a.getJSONObject(i)));
        }
        return lista;
    }

    public static KilometrajeLista getKilometraje(String idKilometraje) throws Exception {
        return kilometraje(new JSONObject(pedir("kilometraje", "id", idKilometraje)));
    }

    /**
     * All four fields are read as text, the id included, and each key is required.
     */
    private static KilometrajeLista kilometraje(JSONObject o) throws Exception {
        KilometrajeLista k = new KilometrajeLista();
        k.setId(o.getString("id"));
        k.setFecha(o.getString("fecha"));
        k.setKilometros(o.getString("kilometros"));
        k.setObservaciones(o.getString("observaciones"));
        return k;
    }

    // Devuelve el id nuevo o -1.
    public static int insertaKilometraje(String idProyecto, String idUsuario, String fecha, String observaciones,
                                         String kilometros) throws Exception {
        // Returns -1 on rejection rather than throwing, unlike insertarTicket.
        return resultado(pedir("insertakilometraje", "idproyecto", idProyecto, "idusuario", idUsuario,
                "fecha", fecha, "observaciones", observaciones, "kilometros", kilometros));
    }

    // 1 bien, -1 rechazada.
    public static int editarKilometraje(String idKilometraje, String fecha, String observaciones, String kilometros) throws Exception {
        return resultado(pedir("editarkilometraje", "id", idKilometraje, "fecha", fecha,
                "observaciones", observaciones, "kilometros", kilometros));
    }

    // 1 bien, -1 rechazada.
    public static int borraKilometraje(String idKilometraje) throws Exception {
        return resultado(pedir("borrakilometraje", "id", idKilometraje));
    }

    // Envía el kilometraje del usuario; devuelve cuántas entradas, -1 si no se ha podido enviar.
    public static int validarKilometraje(String idUsuario) throws Exception {
        // Same count-or-minus-one result as enviarTickets.
        return resultado(pedir("validarkilometraje", "idusuario", idUsuario));
    }

    /*********************************************************************
     * CLIENTES, SUBCONTRATAS E INGENIERÍAS
     *********************************************************************/

    public static ArrayList<Cliente> getClientes() throws Exception {
        return empresas("clientes");
    }

    public static ArrayList<Cliente> getSubcontratas() throws Exception {
        return empresas("subcontratas");
    }

    public static ArrayList<Cliente> getIngenierias() throws Exception {
        return empresas("ingenierias");
    }

    // Nombre y URL del logo ("" cuando no tiene).
    private static ArrayList<Cliente> empresas(String ruta) throws Exception {
        // pedir with no pairs posts an empty form body, so only the route tells the three lists
        // apart.
        JSONArray a = new JSONArray(pedir(ruta));
        ArrayList<Cliente> lista = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            Cliente c = new Cliente();
            c.setNombre(a.getJSONObject(i).getString("nombre"));
            c.setImagenUrl(a.getJSONObject(i).getString("imagen"));
            lista.add(c);
        }
        return lista;
    }
}
