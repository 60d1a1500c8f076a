// Stand-in for Firebase Remote Config's fetch service (test scope, a handler on LocalServer): a POST to
// "/v1/projects/<project>/namespaces/firebase:fetch" with an app id and an API key (X-Goog-Api-Key) answers
// {"entries":{...},"state":"UPDATE"} with the entries this server holds (the host or a test puts them in entries);
// a request without the app id or the key is refused (HTTP 400). The SDK is pointed at it by the system property
// firebase.remoteconfig.url.
package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RemoteConfigServer {
    public final Map<String, String> entries = new ConcurrentHashMap<>();

    public RemoteConfigServer(LocalServer server) {
        server.handle("/v1/projects/", this::fetch);
    }

    private void fetch(HttpExchange e) throws IOException {
        JsonObject request = JsonParser.parseReader(new InputStreamReader(e.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        boolean ok = e.getRequestURI().getPath().endsWith("/namespaces/firebase:fetch") && request.has("appId")
                && e.getRequestHeaders().getFirst("X-Goog-Api-Key") != null;
        JsonObject answer = new JsonObject();
        if (ok) {
            JsonObject values = new JsonObject();
            entries.forEach(values::addProperty);
            answer.add("entries", values);
            answer.addProperty("state", "UPDATE");
        } else {
            answer.addProperty("error", "app id and API key are required");
        }
        System.out.println("[remote config] fetch " + e.getRequestURI().getPath() + " " + (ok ? entries.keySet() : "refused"));
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        e.getResponseHeaders().set("Content-Type", "application/json");
        e.sendResponseHeaders(ok ? 200 : 400, body.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(body);
        }
    }
}
