// Stand-in for the log and TA servers, on LocalServer: each request is printed and kept, and answered
// with what it carried. addTo() adds the paths; useServer() points the app's settings (game_config.properties
// keys logSystemServer and tgaSystemServer, read with system properties first) at the server.
// Device-log config (/oss/deviceLog/config): a device is whitelisted for the platform (or the game) when the
// system property deviceLogAttach (deviceLogGameAttach) is set; its value is the config's attach. Uploads
// (PUT /oss/deviceLog/upload/...) are kept with the names of the zip's entries.
// A test can make the next answers fail with failNext().
package host;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class LogServer {
    /** Every log entry received, in order. */
    public static final List<JSONObject> LOGS = new CopyOnWriteArrayList<>();
    /** Every TA event received, in order. */
    public static final List<JSONObject> EVENTS = new CopyOnWriteArrayList<>();
    /** Every device-log upload received: the names of the zip's entries. */
    public static final List<List<String>> UPLOADS = new CopyOnWriteArrayList<>();
    private static final AtomicInteger failures = new AtomicInteger();

    private LogServer() {
    }

    public static LocalServer addTo(LocalServer server) {
        return server.handle("/log/upload", exchange -> receive(exchange, false))
                .handle("/tga/log", exchange -> receive(exchange, true))
                .handle("/oss/deviceLog/config", LogServer::deviceLogConfig)
                .handle("/oss/deviceLog/upload/", LogServer::deviceLogUpload);
    }

    public static void useServer(String baseUrl) {
        System.setProperty("logSystemServer", baseUrl);
        System.setProperty("tgaSystemServer", baseUrl);
    }

    /** Starts a server with these paths only and points the app at it; returns its base URL. */
    public static String start() throws IOException {
        String base = addTo(new LocalServer()).start();
        useServer(base);
        return base;
    }

    /** The next n requests are answered 500 without being kept. */
    public static void failNext(int n) {
        failures.set(n);
    }

    private static void receive(HttpExchange exchange, boolean ta) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (failures.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            reply(exchange, 500, "{\"code\":500}");
            return;
        }
        try {
            JSONArray entries = ta ? new JSONArray(body) : new JSONObject(body).getJSONArray("logs");
            for (int i = 0; i < entries.length(); i++) {
                (ta ? EVENTS : LOGS).add(entries.getJSONObject(i));
                System.out.println((ta ? "[ta server] " : "[log server] ") + entries.getJSONObject(i));
            }
            reply(exchange, 200, "{\"code\":0,\"received\":" + entries.length() + "}");
        } catch (Exception e) {
            reply(exchange, 400, "{\"code\":400,\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private static void deviceLogConfig(HttpExchange exchange) throws IOException {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String name = request.optString("deviceId") + "-" + System.currentTimeMillis() + "." + request.optString("fileType");
            String platform = System.getProperty("deviceLogAttach");
            String game = System.getProperty("deviceLogGameAttach");
            answer.put("code", 0);
            if (platform != null) {
                answer.put("platformConfig", new JSONObject().put("ossUrl", base + "/oss/deviceLog/upload/platform/" + name)
                        .put("attach", platform).put("collectType", 1));
            }
            if (game != null) {
                answer.put("gameConfig", new JSONObject().put("ossUrl", base + "/oss/deviceLog/upload/game/" + name)
                        .put("attach", game).put("collectType", 2));
            }
        } catch (Exception e) {
            reply(exchange, 400, "{\"code\":400}");
            return;
        }
        System.out.println("[log server] device-log config " + answer);
        reply(exchange, 200, answer.toString());
    }

    private static void deviceLogUpload(HttpExchange exchange) throws IOException {
        List<String> entries = new java.util.ArrayList<>();
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(exchange.getRequestBody())) {
            for (java.util.zip.ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.add(entry.getName());
            }
        }
        UPLOADS.add(entries);
        System.out.println("[log server] device-log upload " + exchange.getRequestURI().getPath() + " " + entries);
        reply(exchange, 200, "{\"code\":0,\"files\":" + entries.size() + "}");
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
