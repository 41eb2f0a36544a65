/*
 * Stand-in dei server RenteRia, che qui non ci sono (non è il server vero): l'API
 * (https://service.example/app/v2/...), l'host degli aggiornamenti (https://updates.example/downloads/...)
 * e gli asset on-demand del sito (RpConfig.SITE). Un server HTTP su una porta libera di loopback;
 * dentro la JVM dell'app gli URL https di questi host vanno a lui, così gli URL dell'app restano
 * quelli scritti. Lo stato dell'API sta in memoria; aggiornamenti e sito vengono da una cartella di
 * contenuti: files/ (i contenuti, con indice gzip e manifest calcolati dai file), site/ (i percorsi
 * del sito, come gli asset on-demand) e, se c'è, app.apk con i dati di versione in apk.json.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public final class StandIn {
    private StandIn() {}

    private static final String[] HOSTS = {"service.example", "updates.example", "appsite.example"};
    private static final String UPDATES = "https://updates.example/downloads/";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Un dispositivo registrato: a chi appartiene, il suo segreto, il suo token push. */
    public static final class Device {
        public final String user;
        public final String secret;
        public volatile String pushToken;
        Device(String user, String secret, String pushToken) {
            this.user = user; this.secret = secret; this.pushToken = pushToken;
        }
    }

    /** Le richieste ricevute, "METODO percorso stato", in ordine. */
    public static final List<String> log = Collections.synchronizedList(new ArrayList<>());
    public static final Map<String, Device> devices = new ConcurrentHashMap<>();
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();
    private static final Map<String, Long> userIds = new ConcurrentHashMap<>();

    private static boolean routed;
    private static HttpServer server;
    private static volatile int port;
    private static volatile File content;

    /** Avvia il server (se fermo) sui contenuti dati e vi instrada gli host dell'app. */
    public static synchronized void start(File contentDir) throws IOException {
        content = contentDir;
        if (server != null) return;
        route();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StandIn::handle);
        server.start();
        port = server.getAddress().getPort();
    }

    /** Ferma il server: gli host dell'app restano instradati e rifiutano la connessione. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Accesso al sito: apre una sessione per l'utente e dà il cookie che il sito imposterebbe. */
    public static String login(String username) {
        userIds.computeIfAbsent(username, u -> (long) (userIds.size() + 1));
        String token = hex(bytes(16));
        sessions.put(token, username);
        return "rp_session=" + token;
    }

    /** Instrada (una volta per JVM) gli host dell'app a questo server; a server fermo rifiutano. */
    public static synchronized void route() throws IOException {
        if (routed) return;
        routed = true;
        URL https = new URL("https://localhost/");   // gestore https del JDK, per gli altri host
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                String host = u.getHost().toLowerCase();
                for (String h : HOSTS)
                    if (host.equals(h) || host.endsWith("." + h))
                        return new URL("http", "127.0.0.1", port, u.getFile()).openConnection();
                return new URL(https, u.toString()).openConnection();
            }
        });
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status;
        byte[] out;
        try {
            if (path.startsWith("/app/v2/")) {
                JSONObject res = api(path.substring(8), ex);
                status = res.optBoolean("ok") ? 200 : res.has("error") ? 403 : 401;
                out = res.toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/downloads/manifest.json")) {
                status = 200;
                out = manifest().toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/downloads/index.tsv.gz")) {
                status = 200;
                out = gzip(index().getBytes(StandardCharsets.UTF_8));
            } else {
                // l'APK, i file dell'indice (base_url) e, per ogni altro percorso, il sito
                File f = path.equals("/downloads/app.apk") ? new File(content, "app.apk")
                        : path.startsWith("/downloads/files/") ? file("files", path.substring(17))
                        : file("site", path.substring(1));
                status = f != null && f.isFile() ? 200 : 404;
                out = status == 200 ? Files.readAllBytes(f.toPath()) : new byte[0];
            }
        } catch (Exception e) {
            status = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        log.add(ex.getRequestMethod() + " " + path + " " + status);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    // ---------- API ----------

    private static JSONObject api(String call, HttpExchange ex) throws Exception {
        JSONObject in = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String id = in.optString("device_id");
        JSONObject res = new JSONObject();
        if (call.equals("device")) {
            String user = sessions.get(cookie(ex.getRequestHeaders().getFirst("Cookie")));
            if (user == null) return res.put("ok", false);
            Device d = new Device(user, hex(bytes(20)), in.optString("fcm_token", null));
            devices.put(id, d);
            return res.put("ok", true).put("secret", d.secret).put("user_id", userIds.get(user)).put("username", user);
        }
        Device d = devices.get(ex.getRequestHeaders().getFirst("X-RenteRia-Device"));
        if (d == null || !d.secret.equals(ex.getRequestHeaders().getFirst("X-RenteRia-Secret")))
            return res.put("ok", false).put("error", "dispositivo sconosciuto");
        switch (call) {
            case "push/token": d.pushToken = in.getString("fcm_token"); break;
            case "device/unregister": devices.remove(id); break;
            case "logout":
                devices.remove(id);
                sessions.remove(cookie(ex.getRequestHeaders().getFirst("Cookie")));
                break;
            case "push/test":
                if (d.pushToken == null) return res.put("ok", false).put("error", "nessun token push");
                break;
            default: return res.put("ok", false).put("error", "chiamata sconosciuta");
        }
        return res.put("ok", true);
    }

    private static String cookie(String header) {
        if (header != null)
            for (String c : header.split(";"))
                if (c.trim().startsWith("rp_session=")) return c.trim().substring(11);
        return "";
    }

    // ---------- aggiornamenti e sito ----------

    /** I file dei contenuti: percorso -> file. */
    private static Map<String, File> files() {
        Map<String, File> all = new TreeMap<>();
        collect(new File(content, "files"), "", all);
        return all;
    }

    private static void collect(File dir, String prefix, Map<String, File> into) {
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (f.isDirectory()) collect(f, prefix + f.getName() + "/", into);
            else into.put(prefix + f.getName(), f);
        }
    }

    private static String index() throws Exception {
        StringBuilder lines = new StringBuilder();
        for (Map.Entry<String, File> e : files().entrySet()) {
            byte[] data = Files.readAllBytes(e.getValue().toPath());
            lines.append(hex(digest("SHA-1", data))).append('\t').append(data.length).append('\t').append(e.getKey()).append('\n');
        }
        String body = lines.toString();
        return "#version " + hex(digest("SHA-1", body.getBytes(StandardCharsets.UTF_8))).substring(0, 12) + "\n" + body;
    }

    private static JSONObject manifest() throws Exception {
        String index = index();
        JSONObject m = new JSONObject().put("assets", new JSONObject()
                .put("version", index.substring(9, index.indexOf('\n')))
                .put("index_url", UPDATES + "index.tsv.gz")
                .put("base_url", UPDATES + "files/"));
        File apk = new File(content, "app.apk");
        File data = new File(content, "apk.json");
        if (apk.isFile() && data.isFile()) {
            byte[] bytes = Files.readAllBytes(apk.toPath());
            JSONObject a = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
            m.put("apk", a.put("size", bytes.length).put("sha256", hex(digest("SHA-256", bytes))).put("url", UPDATES + "app.apk"));
        }
        return m;
    }

    /** Il file della sottocartella per un percorso di URL; null se ne esce. */
    private static File file(String folder, String urlPath) throws IOException {
        File base = new File(content, folder);
        File f = new File(base, URLDecoder.decode(urlPath, "UTF-8"));
        return f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator) ? f : null;
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bo)) { gz.write(data); }
        return bo.toByteArray();
    }

    private static byte[] digest(String alg, byte[] data) throws Exception {
        return MessageDigest.getInstance(alg).digest(data);
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static String hex(byte[] d) {
        StringBuilder s = new StringBuilder();
        for (byte x : d) s.append(String.format("%02x", x));
        return s.toString();
    }
}
