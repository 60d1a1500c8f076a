// Stands in for the game's servers (test scope): one HTTP server on the loopback address, port 0, with a
// path -> handler table that each area extends with its own handlers. Answers are built from the request and
// from the files it is given; nothing is canned.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public final class LocalServer {
    private final HttpServer server;

    public LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    /** Adds a handler for every path under the given prefix. */
    public LocalServer handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
        return this;
    }

    /** Starts the server and returns its base URL (no trailing slash). */
    public String start() {
        server.start();
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Addressables content: the files under dir, by the path after the context's prefix.
     * "Range: bytes=N-" answers 206 with the rest of the file (the downloader continues paused bundles so).
     */
    public static HttpHandler files(File dir) {
        return exchange -> {
            String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
            File file = new File(dir, path);
            if (path.contains("..") || !file.isFile()) {
                answer(exchange, 404, -1);
                return;
            }
            long start = 0;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.matches("bytes=\\d+-")) {
                start = Long.parseLong(range.substring(6, range.length() - 1));
                if (start >= file.length()) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.length());
                    answer(exchange, 416, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + start + "-" + (file.length() - 1) + "/" + file.length());
            }
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            long length = file.length() - start;
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
                answer(exchange, start > 0 ? 206 : 200, -1);
                return;
            }
            exchange.sendResponseHeaders(start > 0 ? 206 : 200, length);
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
                in.seek(start);
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                }
            }
            exchange.close();
        };
    }

    /**
     * The OSS upload of game files (POST multipart): stores the "file" part in dir and
     * answers {"code":200,"fileName","size"}; without a file part or a "sign" field it answers
     * {"code":400,"message"}.
     */
    public static HttpHandler ossUpload(File dir) {
        return exchange -> {
            Map<String, byte[]> parts = multipart(exchange.getRequestBody().readAllBytes(),
                    exchange.getRequestHeaders().getFirst("Content-Type"));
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
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            exchange.close();
        };
    }

    /** The parts of a multipart/form-data body by field name. */
    static Map<String, byte[]> multipart(byte[] body, String contentType) {
        Map<String, byte[]> parts = new HashMap<>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + contentType.substring(b + 9).replace("\"", "");
        for (String part : text.split(Pattern.quote(delimiter))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            parts.put(name, part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static void answer(HttpExchange exchange, int code, long length) throws IOException {
        exchange.sendResponseHeaders(code, length);
        exchange.close();
    }
}
