// Stand-in for the web dashboard the app syncs from, which can't be reached from here. It serves the
// dashboard's API over HTTPS from a JSON data file of the panel's content (version, sessions, menu,
// sidebar, startup message, ads and rating config), serves the panel's images from stubs/dashboard/img/
// and keeps each push token posted to it.
// The app's host names resolve to this machine through the JVM's hosts file (stubs/dashboard/hosts),
// and its certificate, made at build time, is the JVM's trust store.
package dashboard;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DashboardServer implements AutoCloseable {
    /** Where the panel's images (/img/NAME) are hosted. */
    private static final Path IMAGES = Paths.get("stubs", "dashboard", "img").toAbsolutePath().normalize();

    private final HttpsServer server;
    private final ExecutorService executor;
    private final List<JsonObject> postedTokens = Collections.synchronizedList(new ArrayList<>());
    private volatile JsonObject data;

    private DashboardServer(JsonObject data) throws Exception {
        this.data = data;
        int port = Integer.getInteger("dashboard.port", 443);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "dashboard-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the server with the dashboard content given as JSON. */
    public static DashboardServer start(String json) throws Exception {
        return new DashboardServer(JsonParser.parseString(json).getAsJsonObject());
    }

    /** Starts the server with the data file named by -Ddashboard.data. */
    public static DashboardServer startWithDataFile() throws Exception {
        String path = System.getProperty("dashboard.data");
        return start(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    /** Replaces the dashboard content, as an edit in the panel does. */
    public void setData(String json) {
        data = JsonParser.parseString(json).getAsJsonObject();
    }

    /** The bodies of the token registrations received so far. */
    public List<JsonObject> getPostedTokens() {
        synchronized (postedTokens) {
            return new ArrayList<>(postedTokens);
        }
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path image = image(path);
        JsonObject body;
        int status = 200;
        if (path.endsWith("/register_token.php") && "POST".equals(exchange.getRequestMethod())) {
            String posted = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            postedTokens.add(JsonParser.parseString(posted).getAsJsonObject());
            body = new JsonObject();
            body.addProperty("success", true);
        } else if (path.endsWith("/dashboard/api/get_version.php")) {
            body = data.has("version") ? success(null) : failure("Sin versión");
            if (data.has("version")) body.add("version_number", data.get("version"));
        } else if (path.endsWith("/dashboard/api/sessions_api.php")) {
            body = sessions();
        } else if (path.endsWith("/dashboard/api/startup_message_api.php")) {
            body = success(orNull(data.get("startup_message")));
        } else if (path.endsWith("/dashboard/api/menu_api.php")) {
            body = status(data.get("menu"));
        } else if (path.endsWith("/dashboard/api/sidebar_api.php")) {
            body = status(data.get("sidebar"));
        } else if (path.endsWith("/dashboard/api/ads/get_ads_config.php")) {
            body = data.has("ads") ? success(data.get("ads")) : failure("Sin configuración de anuncios");
        } else if (path.endsWith("/dashboard/api/rating_dialog_api.php")) {
            body = data.has("rating") ? success(data.get("rating")) : failure("Sin configuración de valoración");
        } else if (image != null) {
            send(exchange, status, "image/png", Files.readAllBytes(image));
            return;
        } else {
            status = 404;
            body = failure("No encontrado: " + path);
        }
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The file that /img/NAME names, only if it lies directly inside the images folder; else null. */
    private static Path image(String path) {
        if (!path.startsWith("/img/")) {
            return null;
        }
        Path file = IMAGES.resolve(path.substring(5)).normalize();
        return IMAGES.equals(file.getParent()) && Files.isRegularFile(file) ? file : null;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Sessions as the panel's API gives them: is_main as "1" or "0", each with the version. */
    private JsonObject sessions() {
        if (!data.has("sessions")) {
            return failure("Sin sesiones");
        }
        JsonArray sessions = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("sessions")) {
            JsonObject session = element.getAsJsonObject().deepCopy();
            session.addProperty("is_main", session.has("is_main") && session.get("is_main").getAsBoolean() ? "1" : "0");
            session.add("version_number", data.get("version"));
            sessions.add(session);
        }
        JsonObject payload = new JsonObject();
        payload.add("current_version", data.get("version"));
        payload.add("sessions", sessions);
        return success(payload);
    }

    private static JsonObject success(JsonElement payload) {
        JsonObject body = new JsonObject();
        body.addProperty("success", true);
        if (payload != null) {
            body.add("data", payload);
        }
        return body;
    }

    private static JsonObject failure(String message) {
        JsonObject body = new JsonObject();
        body.addProperty("success", false);
        body.addProperty("message", message);
        return body;
    }

    private static JsonObject status(JsonElement items) {
        JsonObject body = new JsonObject();
        body.addProperty("status", items != null ? "success" : "error");
        body.add("data", items != null ? items : new JsonArray());
        return body;
    }

    private static JsonElement orNull(JsonElement element) {
        return element != null ? element : JsonNull.INSTANCE;
    }
}
