// Stand-in for the game's servers (test scope): one small HTTP server on 127.0.0.1 at a free port.
// Each area adds its paths to the table; answers are built from the request and from the files it is given.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LocalServer {
    public interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    /** Path (exact, or a prefix ending in "/") to handler. */
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private HttpServer server;

    public LocalServer on(String path, Handler handler) {
        handlers.put(path, handler);
        return this;
    }

    /** Starts the server and returns its base URL, e.g. http://127.0.0.1:41234. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                Handler h = find(exchange.getRequestURI().getPath());
                if (h == null) {
                    send(exchange, 404, "no handler".getBytes(StandardCharsets.UTF_8), "text/plain");
                } else {
                    h.handle(exchange);
                }
            } catch (RuntimeException e) {
                send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
            } finally {
                exchange.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private Handler find(String path) {
        Handler exact = handlers.get(path);
        if (exact != null) {
            return exact;
        }
        String best = null;
        for (String p : handlers.keySet()) {
            if (p.endsWith("/") && path.startsWith(p) && (best == null || p.length() > best.length())) {
                best = p;
            }
        }
        return best == null ? null : handlers.get(best);
    }

    public static void send(HttpExchange exchange, int code, byte[] body, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        }
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    // ---- file downloads and size checks (issue 4) ----

    /** GET and HEAD of prefix + name answer the file dir/name (404 when absent). */
    public static Handler files(String prefix, File dir) {
        return exchange -> {
            File f = new File(dir, exchange.getRequestURI().getPath().substring(prefix.length()));
            if (!f.isFile() || !f.getCanonicalPath().startsWith(dir.getCanonicalPath())) {
                send(exchange, 404, new byte[0], "text/plain");
            } else {
                send(exchange, 200, Files.readAllBytes(f.toPath()), "application/octet-stream");
            }
        };
    }

    // ---- the OSS upload of game files (issue 4) ----

    /**
     * POST multipart: stores the "file" part in dir and answers {"code":200,"fileName","size"}; a
     * request without a file part or without a "sign" field answers {"code":400,"message"}.
     */
    public static Handler ossUpload(File dir) {
        return exchange -> {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, byte[]> parts = multipart(readBody(exchange), type);
            byte[] file = parts.get("file");
            String answer;
            if (file == null || !parts.containsKey("sign")) {
                answer = "{\"code\":400,\"message\":\"file and sign are required\"}";
            } else {
                String name = new String(parts.getOrDefault("fileName", new byte[0]), StandardCharsets.UTF_8)
                        + "." + new String(parts.getOrDefault("fileType", new byte[0]), StandardCharsets.UTF_8);
                Files.write(new File(dir, new File(name).getName()).toPath(), file);
                answer = "{\"code\":200,\"fileName\":\"" + name + "\",\"size\":" + file.length + "}";
            }
            send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8), "application/json");
        };
    }

    /** Parts of a multipart/form-data body by field name. */
    static Map<String, byte[]> multipart(byte[] body, String contentType) {
        Map<String, byte[]> parts = new HashMap<>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + contentType.substring(b + 9).replace("\"", "");
        for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(headerEnd + 4, part.length() - 2);
            parts.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }
}
