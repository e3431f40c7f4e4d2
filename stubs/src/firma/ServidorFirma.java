package firma;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Replaces the firm's server, which is not available. It answers the app's Manejador with the same
 * routes, keeps every table in memory (loaded from stubs/datos.txt), computes each reply from that
 * state, changes it with what the app sends, serves the images it holds and stores uploaded photos.
 *
 * Requests: POST (or GET) /ruta with form fields (application/x-www-form-urlencoded or the query
 * string); photo uploads send the file as the raw body with the id in the query string. Replies are
 * JSON with every value as a string; writes reply {"r":"n"} where -1 means refused. A value
 * "img/x" of the state goes out as an absolute URL on this server, which serves it at /img/x.
 *
 * Run alone (from the project root): java stubs/src/firma/ServidorFirma.java [puerto]
 * In-process: ServidorFirma s = ServidorFirma.iniciar(8078); ... s.parar();
 */
public class ServidorFirma implements HttpHandler {

    // Values that rows of each table get when the seed or the app leaves them out.
    private static final String[] DEFECTOS = {
            "proyecto|weekly=",
            "pregunta|fija=0|respuesta=-1|foto=|plano=|notas=|adjunto1=|adjunto2=|adjunto3=|x=0|y=0|ancho=0|alto=0|idplano=0",
            "plano|fotowr=",
            "trabajador|presente=0|estado=0|latitud=0|longitud=0",
            "ticket|imagen=|enviado=0",
            "kilometraje|validado=0",
            "informe|antecedentes=|entregacliente=|entrega=|puntoscriticos=|desarrolloobra=|fecha=|controleconomico=|asistentes=|estado=0",
            "cliente|imagen=", "subcontrata|imagen=", "ingenieria|imagen="};
    private static final String[] CAMPOS_INFORME = {"antecedentes", "entregacliente", "entrega",
            "puntoscriticos", "desarrolloobra", "fecha", "controleconomico", "asistentes", "estado"};

    private final Map<String, List<Map<String, String>>> tablas = new HashMap<>();
    private final Map<String, byte[]> imagenes = new HashMap<>();
    private int subidas;
    private HttpServer http;

    public static void main(String[] args) throws Exception {
        ServidorFirma s = iniciar(args.length > 0 ? Integer.parseInt(args[0]) : 8078);
        System.out.println("Servidor de la firma en " + s.direccion() + " (Ctrl+C para parar)");
    }

    /** Starts on 127.0.0.1 (port 0 = any free port) with the seed file stubs/datos.txt. */
    public static ServidorFirma iniciar(int puerto) throws IOException {
        return iniciar(puerto, Paths.get("stubs", "datos.txt"));
    }

    public static ServidorFirma iniciar(int puerto, Path datos) throws IOException {
        System.setProperty("java.awt.headless", "true");
        ServidorFirma s = new ServidorFirma();
        s.cargar(datos);
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        s.http.createContext("/", s);
        s.http.start();
        return s;
    }

    public void parar() {
        http.stop(0);
    }

    public int puerto() {
        return http.getAddress().getPort();
    }

    /** The base address for the app's "seventyeight.server" property. */
    public String direccion() {
        return "http://localhost:" + puerto() + "/";
    }

    private void cargar(Path datos) throws IOException {
        for (String linea : Files.readAllLines(datos, StandardCharsets.UTF_8)) {
            linea = linea.trim();
            if (linea.isEmpty() || linea.startsWith("#")) continue;
            String[] partes = linea.split("\\|");
            Map<String, String> fila = campos(partes);
            if (partes[0].equals("imagen")) imagenes.put(fila.get("nombre"), png(fila.get("color")));
            else insertar(partes[0], fila);
        }
    }

    private static Map<String, String> campos(String[] partes) {
        Map<String, String> fila = new LinkedHashMap<>();
        for (int i = 1; i < partes.length; i++) {
            int k = partes[i].indexOf('=');
            fila.put(partes[i].substring(0, k).trim(), partes[i].substring(k + 1).trim());
        }
        return fila;
    }

    // A solid-colour 160x120 PNG.
    private static byte[] png(String color) throws IOException {
        BufferedImage im = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(color, 16);
        for (int x = 0; x < im.getWidth(); x++)
            for (int y = 0; y < im.getHeight(); y++) im.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }

    // ---- the tables ----

    private List<Map<String, String>> tabla(String nombre) {
        List<Map<String, String>> t = tablas.get(nombre);
        if (t == null) {
            t = new ArrayList<>();
            tablas.put(nombre, t);
        }
        return t;
    }

    // Fills in the fields the row lacks with the table's defaults.
    private static Map<String, String> completar(String nombre, Map<String, String> fila) {
        for (String d : DEFECTOS) {
            String[] partes = d.split("\\|");
            if (!partes[0].equals(nombre)) continue;
            for (Map.Entry<String, String> e : campos(partes).entrySet())
                if (!fila.containsKey(e.getKey())) fila.put(e.getKey(), e.getValue());
        }
        return fila;
    }

    // Adds a row with the table's defaults and, when it has none, the next free id.
    private Map<String, String> insertar(String nombre, Map<String, String> fila) {
        completar(nombre, fila);
        if (!fila.containsKey("id")) {
            int max = 0;
            for (Map<String, String> f : tabla(nombre))
                if (f.containsKey("id")) max = Math.max(max, Integer.parseInt(f.get("id")));
            fila.put("id", "" + (max + 1));
        }
        tabla(nombre).add(fila);
        return fila;
    }

    // Rows whose fields equal the given field/value pairs.
    private List<Map<String, String>> filas(String nombre, String... pares) {
        List<Map<String, String>> res = new ArrayList<>();
        for (Map<String, String> f : tabla(nombre)) {
            boolean vale = true;
            for (int i = 0; i < pares.length; i += 2)
                if (!String.valueOf(f.get(pares[i])).equals(pares[i + 1])) vale = false;
            if (vale) res.add(f);
        }
        return res;
    }

    private Map<String, String> fila(String nombre, String... pares) {
        List<Map<String, String>> res = filas(nombre, pares);
        return res.isEmpty() ? null : res.get(0);
    }

    private static void copiar(Map<String, String> p, Map<String, String> fila, String... claves) {
        for (String k : claves)
            if (p.get(k) != null) fila.put(k, p.get(k));
    }

    private static Map<String, String> mapa(String... pares) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < pares.length; i += 2) m.put(pares[i], pares[i + 1]);
        return m;
    }

    private static Map<String, String> r(int n) {
        return mapa("r", "" + n);
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String ruta = ex.getRequestURI().getPath().substring(1);
            byte[] cuerpo = leer(ex.getRequestBody());
            if (ruta.startsWith("img/")) {
                byte[] img = imagenes.get(ruta.substring(4));
                responder(ex, img == null ? 404 : 200, ruta.endsWith(".png") ? "image/png" : "image/jpeg",
                        img == null ? new byte[0] : img);
                return;
            }
            Map<String, String> p = new HashMap<>();
            formulario(ex.getRequestURI().getRawQuery(), p);
            String tipo = ex.getRequestHeaders().getFirst("Content-Type");
            if (tipo != null && tipo.startsWith("application/x-www-form-urlencoded"))
                formulario(new String(cuerpo, StandardCharsets.UTF_8), p);
            Object r = atender(ruta, p, cuerpo);
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            responder(ex, r == null ? 404 : 200, "application/json; charset=utf-8",
                    (r == null ? "{}" : json(r, base)).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            // A missing or malformed field.
            responder(ex, 400, "application/json; charset=utf-8", "{}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] leer(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void formulario(String texto, Map<String, String> p) throws IOException {
        if (texto == null || texto.isEmpty()) return;
        for (String par : texto.split("&")) {
            int k = par.indexOf('=');
            if (k > 0) p.put(URLDecoder.decode(par.substring(0, k), "UTF-8"), URLDecoder.decode(par.substring(k + 1), "UTF-8"));
        }
    }

    private static void responder(HttpExchange ex, int codigo, String tipo, byte[] datos) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(codigo, datos.length == 0 ? -1 : datos.length);
        OutputStream out = ex.getResponseBody();
        out.write(datos);
        out.close();
    }

    @SuppressWarnings("unchecked")
    private static String json(Object o, String base) {
        StringBuilder sb = new StringBuilder();
        if (o instanceof List) {
            sb.append('[');
            for (Object e : (List<Object>) o) sb.append(sb.length() > 1 ? "," : "").append(json(e, base));
            return sb.append(']').toString();
        }
        sb.append('{');
        for (Map.Entry<String, String> e : ((Map<String, String>) o).entrySet()) {
            String v = e.getValue().startsWith("img/") ? base + e.getValue() : e.getValue();
            sb.append(sb.length() > 1 ? "," : "").append(cadena(e.getKey())).append(':').append(cadena(v));
        }
        return sb.append('}').toString();
    }

    private static String cadena(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    // ---- the routes: a Map or List reply, null for 404 ----

    private Object atender(String ruta, Map<String, String> p, byte[] cuerpo) {
        String idProyecto = p.get("idproyecto");
        Map<String, String> proyecto = idProyecto == null ? null : fila("proyecto", "id", idProyecto);
        switch (ruta) {
            case "login": {
                Map<String, String> u = fila("usuario", "email", p.get("email"));
                if (u == null || !u.get("password").equals(p.get("password"))) return mapa("tipo", "-1");
                return mapa("tipo", u.get("tipo"), "nombre", u.get("nombre"), "idusuario", u.get("id"));
            }
            case "proyectos": {
                List<Map<String, String>> res = new ArrayList<>();
                for (Map<String, String> f : tabla("proyecto"))
                    if (("," + f.get("usuarios") + ",").contains("," + p.get("idusuario") + ",")) res.add(f);
                return res;
            }
            case "tipos":
                return proyecto == null ? null : tabla("tipo");
            case "preguntas": {
                if (proyecto == null) return null;
                // In a review (estado 1) only the non-fixed questions still pending.
                List<Map<String, String>> res = new ArrayList<>();
                for (Map<String, String> q : filas("pregunta", "idproyecto", idProyecto))
                    if (!proyecto.get("estado").equals("1") || pendiente(q)) res.add(q);
                return res;
            }
            case "planos":
            case "fotoswr":
                return proyecto == null ? null : filas("plano", "idproyecto", idProyecto);
            case "enviarpregunta":
                return r(enviarPregunta(proyecto, p));
            case "fotopregunta":
                return r(guardarFoto("pregunta", p.get("id"), "foto", cuerpo));
            case "finalizar":
                return r(finalizar(proyecto, p.get("tipo")));
            case "informe": {
                if (proyecto == null) return null;
                Map<String, String> inf = fila("informe", "idproyecto", idProyecto);
                return inf != null ? inf : completar("informe", mapa("idproyecto", idProyecto));
            }
            case "enviarinforme": {
                if (proyecto == null) return r(-1);
                Map<String, String> inf = fila("informe", "idproyecto", idProyecto);
                if (inf == null) inf = insertar("informe", mapa("idproyecto", idProyecto));
                copiar(p, inf, CAMPOS_INFORME);
                return r(1);
            }
            case "trabajadores":
                return proyecto == null ? null : filas("trabajador", "idproyecto", idProyecto);
            case "subirtrabajador": {
                Map<String, String> t = fila("trabajador", "id", p.get("id"), "idproyecto", idProyecto);
                if (t == null) return r(-1);
                String presente = p.get("presente").equals("1") ? "1" : "0";
                t.put("presente", presente);
                t.put("estado", presente);
                copiar(p, t, "latitud", "longitud");
                return r(1);
            }
            case "avances":
                return proyecto == null ? null : filas("avance", "idproyecto", idProyecto);
            case "actualizaavance": {
                Map<String, String> a = fila("avance", "id", p.get("id"));
                int v = Integer.parseInt(p.get("porcentaje"));
                if (a == null || v < 0 || v > 100) return r(-1);
                a.put("porcentaje", "" + v);
                return r(1);
            }
            case "fotowr":
                return r(guardarFoto("plano", p.get("id"), "fotowr", cuerpo));
            case "confirmaweekly":
                if (proyecto == null) return r(-1);
                proyecto.put("weekly", new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
                return r(1);
            case "tickets":
                return filas("ticket", "idproyecto", idProyecto, "idusuario", p.get("idusuario"));
            case "ticket":
                return fila("ticket", "id", p.get("id"));
            case "insertarticket": {
                if (!esDelProyecto(proyecto, p.get("idusuario"))) return r(-1);
                Map<String, String> t = mapa("idproyecto", idProyecto, "idusuario", p.get("idusuario"));
                copiar(p, t, "fecha", "tipogasto", "concepto", "valor", "descripcion", "factura");
                return r(Integer.parseInt(insertar("ticket", t).get("id")));
            }
            case "editarticket": {
                Map<String, String> t = fila("ticket", "id", p.get("id"));
                if (t == null) return r(-1);
                copiar(p, t, "fecha", "tipogasto", "concepto", "valor", "descripcion", "factura");
                return r(1);
            }
            case "borrarticket":
                return r(tabla("ticket").remove(fila("ticket", "id", p.get("id"))) ? 1 : -1);
            case "fototicket":
                return r(guardarFoto("ticket", p.get("id"), "imagen", cuerpo));
            case "enviartickets":
                return r(marcar("ticket", p.get("idusuario"), "enviado"));
            case "kilometrajes":
                return filas("kilometraje", "idproyecto", idProyecto, "idusuario", p.get("idusuario"));
            case "kilometraje":
                return fila("kilometraje", "id", p.get("id"));
            case "insertakilometraje": {
                if (!esDelProyecto(proyecto, p.get("idusuario"))) return r(-1);
                Map<String, String> k = mapa("idproyecto", idProyecto, "idusuario", p.get("idusuario"));
                copiar(p, k, "fecha", "observaciones", "kilometros");
                return r(Integer.parseInt(insertar("kilometraje", k).get("id")));
            }
            case "editarkilometraje": {
                Map<String, String> k = fila("kilometraje", "id", p.get("id"));
                if (k == null) return r(-1);
                copiar(p, k, "fecha", "observaciones", "kilometros");
                return r(1);
            }
            case "borrakilometraje":
                return r(tabla("kilometraje").remove(fila("kilometraje", "id", p.get("id"))) ? 1 : -1);
            case "validarkilometraje":
                return r(marcar("kilometraje", p.get("idusuario"), "validado"));
            case "clientes":
                return tabla("cliente");
            case "subcontratas":
                return tabla("subcontrata");
            case "ingenierias":
                return tabla("ingenieria");
            default:
                return null;
        }
    }

    private static boolean pendiente(Map<String, String> q) {
        return q.get("fija").equals("0") && q.get("respuesta").equals("0");
    }

    private static boolean esDelProyecto(Map<String, String> proyecto, String idUsuario) {
        return proyecto != null && ("," + proyecto.get("usuarios") + ",").contains("," + idUsuario + ",");
    }

    // Creates (idservidor -1) or updates a question of the project; returns its id or -1.
    private int enviarPregunta(Map<String, String> proyecto, Map<String, String> p) {
        if (proyecto == null || fila("tipo", "id", p.get("idtipo")) == null) return -1;
        Map<String, String> q;
        if (p.get("idservidor").equals("-1")) {
            q = insertar("pregunta", mapa("idproyecto", proyecto.get("id")));
        } else {
            q = fila("pregunta", "id", p.get("idservidor"), "idproyecto", proyecto.get("id"));
            if (q == null) return -1;
        }
        copiar(p, q, "idtipo", "nombre", "fija", "respuesta", "notas", "plano", "x", "y", "ancho", "alto", "idplano");
        return Integer.parseInt(q.get("id"));
    }

    // auditoria/preauditoria close an estado-0 project, revision an estado-1 one: 1 while questions
    // are pending, else 2. Returns the new estado or -1.
    private int finalizar(Map<String, String> proyecto, String tipo) {
        if (proyecto == null) return -1;
        boolean hayPendientes = false;
        for (Map<String, String> q : filas("pregunta", "idproyecto", proyecto.get("id")))
            if (pendiente(q)) hayPendientes = true;
        String estado = proyecto.get("estado");
        boolean auditoria = "auditoria".equals(tipo) || "preauditoria".equals(tipo);
        if (!(auditoria && estado.equals("0")) && !("revision".equals(tipo) && estado.equals("1"))) return -1;
        int nuevo = hayPendientes ? 1 : 2;
        proyecto.put("estado", "" + nuevo);
        return nuevo;
    }

    // Keeps an uploaded photo and points the row's field at it.
    private int guardarFoto(String nombre, String id, String campo, byte[] datos) {
        Map<String, String> f = fila(nombre, "id", id);
        if (f == null || datos.length == 0) return -1;
        String img = "subida" + (++subidas) + ".jpg";
        imagenes.put(img, datos);
        f.put(campo, "img/" + img);
        return 1;
    }

    // Marks the user's rows not yet marked; returns how many, -1 for an unknown user.
    private int marcar(String nombre, String idUsuario, String campo) {
        if (fila("usuario", "id", idUsuario) == null) return -1;
        List<Map<String, String>> nuevas = filas(nombre, "idusuario", idUsuario, campo, "0");
        for (Map<String, String> f : nuevas) f.put(campo, "1");
        return nuevas.size();
    }
}
