// Replaces: the app's backend server and every outside HTTP service it calls,
// as one small in-memory server on loopback: HTTPS on 443, HTTP on 80 and 8085 (hivoice).
// Host names reach it through -Djdk.net.hosts.file; TLS uses the PKCS12 key store named by
// -Dbackend.keystore (password "changeit"), made by stubs/make-cert.sh. Dispatches on the
// Host header and path: API routes (Api), speech services (Speech), content (Content).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {
    private static BackendServer instance;
    private static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());

    private volatile State state = new State();
    private volatile Api api = new Api(state);
    private volatile Content content = new Content(state, api.catalog);
    private final Speech speech = new Speech();
    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend-stand-in");
        t.setDaemon(true);
        return t;
    });

    private BackendServer() {}

    /** Starts the server once per JVM (idempotent); all its threads are daemons. */
    public static synchronized BackendServer start() {
        if (instance != null) return instance;
        BackendServer s = new BackendServer();
        try {
            s.listen();
        } catch (Exception e) {
            s.close();
            throw new IllegalStateException("backend stand-in failed to start: " + e, e);
        }
        instance = s;
        log("started: " + s.api.routeCount() + " API routes; ports " + String.join(", ", s.ports()));
        return instance;
    }

    /** Stops the running server, if any. */
    public static synchronized void stop() {
        if (instance != null) { instance.close(); instance = null; log("stopped"); }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    // ---- accessors for tests ----

    /** The last SMS code issued for the phone number, or null. */
    public static String lastCode(String phone) { return running().state.lastCode(phone); }

    /** Expires a session token: later authenticated calls with it answer code 499. */
    public static boolean expire(String token) { return running().state.expire(token); }

    /** The live tokens of an account. */
    public static List<String> tokens(int putaoid) { return running().state.tokens(putaoid); }

    /** Reports received (situation2, finish, pb, pb_monitor, pb_trace, feedback...), or all when type is null. */
    public static List<Map<String, Object>> reports(String type) { return running().state.reports(type); }

    /** Gives an account lessons bought outside the app (the remaining lessons that SelectLevelDialog2 opens a level with). */
    public static void grantLessons(int putaoid, int lessons) { running().state.byId(putaoid).residueLessons += lessons; }

    /** Stored bytes of an upload ("upload/...") or COS object ("cos/BUCKET/KEY"), or null. */
    public static byte[] stored(String key) { return running().state.blob(key); }

    /** Keys of the stored uploads and COS objects that start with the prefix. */
    public static List<String> storedKeys(String prefix) { return running().state.blobKeys(prefix); }
    /** Marks a level (a main or KET level) opened for the account, as a purchase would. */
    public static void openLevel(int putaoid, int level) { State st = running().state; synchronized (st) { st.byId(putaoid).openedLevels.add(level); } }

    /** Books the lesson cid for the account to start at startMillis, as the camp's booking page does. */
    public static void appoint(int putaoid, String cid, long startMillis) { State st = running().state; synchronized (st) { st.byId(putaoid).appointments.put(cid, startMillis); } }

    /** Marks a theme course (by its English title) bought by the account, as a purchase would. */
    public static void buyTheme(int putaoid, String engTitle) { State st = running().state; synchronized (st) { st.byId(putaoid).boughtThemes.add(engTitle); } }

    /** Publishes an app release: template_info recommends it to clients with a lower version code. */
    public static void publishRelease(int versionCode, String versionName, boolean forced) {
        running().state.publish(versionCode, versionName, forced);
    }

    /** Logs the phone's account in from another device (uuid, name), as a second phone or pad would; returns its token. */
    public static String loginFrom(String phone, String uuid, String deviceName) {
        State st = running().state;
        State.Account a = st.byPhone("86", phone);
        if (a == null) throw new IllegalStateException("no account for " + phone);
        return st.login(a, uuid, deviceName).token;
    }

    /** Forgets all accounts, codes, tokens, uploads and reports. */
    public static synchronized void reset() {
        BackendServer s = running();
        State fresh = new State();
        Api a = new Api(fresh);
        s.content = new Content(fresh, a.catalog);
        s.api = a; s.state = fresh;
        log("state reset");
    }

    /** The server's log lines (SMS codes issued, logins, start/stop). */
    public static List<String> logLines() { synchronized (LOG) { return new ArrayList<>(LOG); } }

    static void log(String line) {
        LOG.add(line);
        if (LOG.size() > 1000) LOG.remove(0);
        if (!Boolean.getBoolean("backend.quiet")) System.out.println("[backend] " + line);
    }

    private static BackendServer running() {
        BackendServer s = instance;
        if (s == null) throw new IllegalStateException("backend stand-in not started");
        return s;
    }

    // ---- listening ----

    private void listen() throws Exception {
        // backend.ip or BACKEND_IP (another loopback address) lets test JVMs and builds run side by side
        InetAddress lo = InetAddress.getByName(System.getProperty("backend.ip", System.getenv().getOrDefault("BACKEND_IP", "127.0.0.1")));
        String ks = System.getProperty("backend.keystore");
        if (ks != null && !ks.isEmpty()) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, Integer.getInteger("backend.https.port", 443)), 64);
            https.setHttpsConfigurator(new HttpsConfigurator(tls(ks)));
            servers.add(https);
        } else {
            log("WARNING: -Dbackend.keystore not set, HTTPS (443) is off");
        }
        servers.add(HttpServer.create(new InetSocketAddress(lo, Integer.getInteger("backend.http.port", 80)), 64));
        servers.add(HttpServer.create(new InetSocketAddress(lo, Integer.getInteger("backend.hivoice.port", 8085)), 64));
        for (HttpServer s : servers) { s.createContext("/", this::handle); s.setExecutor(pool); }
        // The dispatcher threads inherit daemon status from the thread that starts them.
        Thread starter = new Thread(() -> { for (HttpServer s : servers) s.start(); }, "backend-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    private List<String> ports() {
        List<String> l = new ArrayList<>();
        for (HttpServer s : servers) l.add((s instanceof HttpsServer ? "https:" : "http:") + s.getAddress().getPort());
        return l;
    }

    private static SSLContext tls(String path) throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) { store.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void close() {
        for (HttpServer s : servers) s.stop(0);
        servers.clear();
        pool.shutdownNow();
    }

    static boolean isApiHost(String host) {
        return host.equals("www.app-host.example") || host.equals("dev.app-host.example") || host.equals("localhost") || host.equals("127.0.0.1");
    }

    private void handle(HttpExchange ex) {
        Api.Resp resp;
        try {
            Req r = new Req(ex);
            Api a = api;
            if (isApiHost(r.host) && a.has(r)) resp = a.serve(r);
            else {
                resp = speech.serve(r);
                if (resp != null) state.report("speech", java.util.Map.of("host", r.host, "path", r.path, "answer", new String(resp.body, java.nio.charset.StandardCharsets.UTF_8)), null);
                if (resp == null) resp = content.serve(r);
            }
        } catch (Throwable t) {
            log("error on " + ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + t);
            resp = Api.Resp.json(500, Api.map("code", 500, "msg", "服务器异常: " + t.getMessage()));
        }
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", resp.type);
            for (Map.Entry<String, String> h : resp.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
            boolean noBody = ex.getRequestMethod().equalsIgnoreCase("HEAD") || resp.status == 204 || resp.body.length == 0;
            ex.sendResponseHeaders(resp.status, noBody ? -1 : resp.body.length);
            if (!noBody) out.write(resp.body);
        } catch (Exception e) {
            log("write failed: " + e);
        } finally {
            ex.close();
        }
    }
}
