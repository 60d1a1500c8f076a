// Stand-in for the GG sign-in service and its analytics and QoS endpoints (test scope, handlers on LocalServer). It
// answers from the requests it got: a guest account for a device id (made on its first sign-in; "create" makes a
// new one for the device), an authorization code for that guest, tokens
// for a code or refresh token it issued, the profile for a token it issued; a revoked refresh token ends its user's
// sessions (recorded and printed). Everything else is refused (status false with an error code): login pages (the
// request's methods and language are printed), provider tokens and binding are not served here. Analytics and
// QoS batches are recorded as they arrive.
package host;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SignInService {
    private final Map<String, String> guests = new HashMap<>();        // device id → user id
    private int guestCount;
    private final Map<String, String> codes = new HashMap<>();         // authorization code → user id
    private final Map<String, String> accessTokens = new HashMap<>();  // access token → user id
    private final Map<String, String> refreshTokens = new HashMap<>(); // refresh token → user id
    /** The users whose refresh token was revoked, in order. */
    public final List<String> revoked = Collections.synchronizedList(new ArrayList<>());
    /** Each event batch received, by path: the events of one post. */
    public final Map<String, List<List<String>>> batches = Collections.synchronizedMap(new LinkedHashMap<>());

    public SignInService(LocalServer server) {
        server.handle("/api/v1/guest/create", e -> json(e, guest(e, true)));
        server.handle("/api/v1/guest/authenticate", e -> json(e, guest(e, false)));
        server.handle("/api/v1/guest/bind", e -> json(e, refuse("bind_not_available", "Binding is not served here")));
        server.handle("/api/v1/social/authenticate", e -> json(e, refuse("provider_token_refused", "Provider tokens are not checked here")));
        server.handle("/api/v1/oauth/token", e -> json(e, token(request(e))));
        server.handle("/api/v1/oauth/introspect", e -> json(e, introspect(request(e))));
        server.handle("/api/v1/oauth/revoke", e -> json(e, revoke(request(e))));
        server.handle("/api/v1/profile", e -> json(e, profile(e)));
        server.handle("/oauth/authorize", this::authorize);
        server.handle("/api/v1/event/push", e -> json(e, events(e)));
        server.handle("/api/v1/qos/push", e -> json(e, events(e)));
    }

    private static JsonObject request(HttpExchange e) throws IOException {
        String body = body(e);
        return body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** A session the service issued before this run (a test's signed-in user). */
    public synchronized void issued(String accessToken, String userId) {
        accessTokens.put(accessToken, userId);
    }

    private synchronized Map<String, Object> guest(HttpExchange e, boolean create) throws IOException {
        String deviceId = text(request(e), "device_id");
        if (deviceId.isEmpty()) {
            return refuse("invalid_request", "device_id is missing");
        }
        String userId = guests.get(deviceId);
        if (userId == null || create) {
            userId = "guest-" + (++guestCount);
            guests.put(deviceId, userId);
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, userId);
        return ok(Map.of("code", code));
    }

    private synchronized Map<String, Object> token(JsonObject r) {
        String grant = text(r, "grant_type");
        String userId = null;
        if (grant.equals("authorization_code")) {
            userId = codes.remove(text(r, "code"));
        } else if (grant.equals("refresh_token")) {
            userId = refreshTokens.remove(text(r, "refresh_token"));
        }
        if (userId == null) {
            return refuse("invalid_grant", "Unknown " + (grant.isEmpty() ? "grant" : grant));
        }
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, userId);
        refreshTokens.put(refresh, userId);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("user_id", userId);
        data.put("token_type", "Bearer");
        data.put("access_token", access);
        data.put("refresh_token", refresh);
        data.put("sign_in_method", "guest");
        return ok(data);
    }

    private synchronized Map<String, Object> introspect(JsonObject r) {
        return ok(Map.of("active", accessTokens.containsKey(text(r, "token"))));
    }

    private synchronized Map<String, Object> revoke(JsonObject r) {
        String userId = refreshTokens.remove(text(r, "token"));
        if (userId == null) {
            return refuse("invalid_token", "Unknown token");
        }
        accessTokens.values().removeIf(userId::equals);
        revoked.add(userId);
        System.out.println("[sign-in service] revoke: " + userId + " signed out");
        return ok(null);
    }

    private synchronized Map<String, Object> profile(HttpExchange e) {
        String auth = String.valueOf(e.getRequestHeaders().getFirst("Authorization"));
        String userId = auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
        if (userId == null) {
            return refuse("invalid_token", "Unknown token");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("user_id", userId);
        data.put("open_id", "open-" + userId);
        data.put("display_name", userId);
        data.put("is_guest", true);
        data.put("sign_in_method", "guest");
        return ok(data);
    }

    /** The login pages are not served: the page answers at once with a refusal, back to the app's redirect. */
    private void authorize(HttpExchange e) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = e.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String redirect = query.getOrDefault("redirect_uri", "");
        System.out.println("[sign-in service] login page: methods=" + query.get("methods") + " lang=" + query.get("lang"));
        if (redirect.isEmpty()) {
            send(e, 400, "text/plain", "redirect_uri is missing");
            return;
        }
        String location = redirect + "?error=access_denied&error_description="
                + URLEncoder.encode("Login pages are not served here", StandardCharsets.UTF_8)
                + "&state=" + URLEncoder.encode(query.getOrDefault("state", ""), StandardCharsets.UTF_8);
        e.getResponseHeaders().set("Location", URI.create(location).toString());
        send(e, 302, "text/plain", "");
    }

    private Map<String, Object> events(HttpExchange e) throws IOException {
        if (e.getRequestHeaders().getFirst("Authorization") == null) {
            return refuse("unauthorized", "Authorization is missing");
        }
        JsonObject body = request(e);
        if (!body.has("events") || !body.get("events").isJsonArray()) {
            return refuse("invalid_request", "events is missing");
        }
        List<String> events = new ArrayList<>();
        body.getAsJsonArray("events").forEach(ev -> events.add(ev.getAsString()));
        batches.computeIfAbsent(e.getRequestURI().getPath(), k -> Collections.synchronizedList(new ArrayList<>())).add(events);
        List<String> shown = new ArrayList<>();  // each event's id and metadata, as it reached the service
        for (String event : events) {
            JsonObject fields = JsonParser.parseString(event).getAsJsonObject();
            shown.add(text(fields, "event_id") + (fields.has("metadata") ? " " + fields.get("metadata") : ""));
        }
        System.out.println("[sign-in service] " + e.getRequestURI().getPath() + " " + events.size() + " events: " + String.join(", ", shown));
        return ok(null);
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", true);
        m.put("data", data);
        return m;
    }

    private static Map<String, Object> refuse(String code, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", false);
        m.put("error_code", code);
        m.put("message", message);
        return m;
    }

    private static void json(HttpExchange e, Map<String, Object> answer) throws IOException {
        send(e, 200, "application/json", new Gson().toJson(answer));
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange exchange, int code, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
