// Stand-in for the publisher SDK's servers (test scope, handlers on LocalServer): boot config (the login channels the host gives), country,
// tracking, logs and pass-log batches, policy-13 acceptance, translate, receipts, rewards, secure account, guest
// mapping and recovery, forgot password, popup login, event button, session exchange, extra-info form, latency,
// and the Apollo services (discovery, tracking, app inbox). Each path answers from the request it got: a request
// missing what its rules need, or naming what the server does not know, is refused (HTTP 400 with a failure
// envelope: {"returnCode":-1,"message"}, or {"ero":{"code","message"}} for Apollo). Otherwise the answer is
// {"returnCode":1,"data":...} built from the request (ids it carried, what the server stored). Received logs,
// tracking and batches are kept in lists. It translates nothing (the text comes back tagged with its language),
// verifies no purchase (a receipt is "unpaid") and serves no websocket: discovery issues a socket token for the user
// and names the socket server of the system property vgsdk.iam.socket.url (IamSocketServer; unset, this server,
// whose /connection/websocket is not there). The boot config's in-app message and policy-13 flags are the system
// properties vgsdk.boot.in_app_message and vgsdk.boot.vn_policy_13. The SDK is pointed at it by the system property vgsdk.api.url.
// A test can make the next answers fail (HTTP 500) with failNext().
package host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public class PublisherServer {
    /** What each path received and accepted, in order: path → request bodies. */
    public final Map<String, List<JsonObject>> received = new LinkedHashMap<>();
    /** The login types the boot config offers, in order (LoginType names); none unless given. */
    public final List<String> loginChannels = new CopyOnWriteArrayList<>();
    private final Map<String, String[]> accounts = new HashMap<>();     // email → {password, userId}
    private final Map<String, String> sessions = new HashMap<>();       // session id → userId
    private final Map<String, String> secureTokens = new HashMap<>();   // secure account id → token
    private final Map<String, List<JsonObject>> inbox = new LinkedHashMap<>(); // category id → messages
    private final Map<String, String> socketTokens = new java.util.concurrent.ConcurrentHashMap<>(); // socket token → userId
    private final AtomicInteger failures = new AtomicInteger();
    private final Gson gson = new Gson();
    /** This server's base URL, as the request being answered reached it. */
    private String base = "";
    /** The address of the request being answered. */
    private String caller = "";
    /** The country code of each address (a device's, as the host gives it); the country path answers from it. */
    public final Map<String, String> countries = new java.util.concurrent.ConcurrentHashMap<>();

    public PublisherServer(LocalServer server) {
        plain(server, "boot", r -> {
            JsonObject boot = new JsonObject();
            boot.addProperty("returnCode", 1);
            JsonObject channel = new JsonObject();
            channel.addProperty("id", text(r, "requestParams.game_id"));
            JsonArray items = new JsonArray();
            for (int i = 0; i < loginChannels.size(); i++) {
                JsonObject item = new JsonObject();
                item.addProperty("priority", 1);
                item.addProperty("order", i + 1);
                item.addProperty("type", loginChannels.get(i));
                items.add(item);
            }
            channel.add("items", items);
            boot.add("login_channel", channel);
            boot.addProperty("force", false);
            // its flags from the host's settings (system properties): in-app messages, the policy-13 page
            boot.add("in_app_message", gson.toJsonTree(Map.of("is_enabled", Boolean.getBoolean("vgsdk.boot.in_app_message"))));
            boot.add("vn_policy_13", gson.toJsonTree(Map.of("is_required", Boolean.getBoolean("vgsdk.boot.vn_policy_13"))));
            return boot;
        }, "requestParams.game_id");
        plain(server, "country", r -> {  // by the address asked about (the query), else the caller's, as a geo-IP lookup
            String address = text(r, "query").isEmpty() ? caller : text(r, "query");
            String code = countries.get(address);
            return code == null ? refuse("no country known for " + address)
                    : data(Map.of("country", new java.util.Locale("", code).getDisplayCountry(java.util.Locale.ENGLISH), "country_code", code));
        });
        plain(server, "accept-policy-tracking", r -> data(text(r, "params.userID")), "params.userID");
        plain(server, "submit-tracking", r -> data(text(r, "data.userId")), "data.userId", "app.gameId");
        plain(server, "send-log", r -> data(String.valueOf(count("send-log") + 1)), "gameInfo.gameId");
        plain(server, "pass-log", r -> data(String.valueOf(r.getAsJsonArray("logs").size())), "gameInfo.gameId", "logs");
        plain(server, "translate/free", r -> data(translated(r, "freeTranslationInfo")),
                "freeTranslationInfo.text", "freeTranslationInfo.language");
        plain(server, "translate/private", r -> data(translated(r, "privateTranslationInfo")),
                "privateTranslationInfo.text", "privateTranslationInfo.language", "requestId");
        plain(server, "verify-receipt-info", r -> data(Map.of("status", "unpaid")), "params.orderNumber");
        plain(server, "reward-registration", r -> data("reward-" + (count("reward-registration") + 1)), "gameInfo.gameId", "params");
        plain(server, "secure-account", r -> data(Map.of("url", base + "/vgsdk/secure-account/" + text(r, "challenge"))),
                "input.value", "challenge");
        plain(server, "init-secure-account", r -> {
            String id = "secure-" + (secureTokens.size() + 1);
            String token = UUID.randomUUID().toString();
            secureTokens.put(id, token);
            return data(Map.of("accountId", id, "token", token));
        }, "gameInfo.gameId", "accountInfo");
        plain(server, "invalidate-secure-account", r -> secureTokens.remove(text(r, "accountId"), text(r, "token"))
                ? data(text(r, "accountId")) : refuse("unknown secure account"), "accountId", "token");
        plain(server, "mapping-guest", r -> {
            if (accounts.containsKey(text(r, "email"))) {
                return refuse("this email is already bound");
            }
            accounts.put(text(r, "email"), new String[]{text(r, "password"), text(r, "userInfo.userId")});
            return data(Map.of("message", text(r, "email")));
        }, "email", "password", "userInfo.userId");
        plain(server, "recovery-guest", r -> {
            String[] account = accounts.get(text(r, "email"));
            if (account == null || !account[0].equals(text(r, "password"))) {
                return refuse("wrong email or password");
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, account[1]);
            return data(Map.of("sessionId", session));
        }, "email", "password");
        Function<JsonObject, JsonObject> forgot = r -> accounts.containsKey(text(r, "email"))
                ? data(Map.of("message", text(r, "email"))) : refuse("no account for this email");
        plain(server, "email-forgot-password", forgot, "email");
        plain(server, "guest-forgot-password", forgot, "email");
        plain(server, "popup-login", r -> data(Map.of("content", base + "/vgsdk/popup-login/" + text(r, "userInfo.userId"))),
                "userInfo.userId", "gameInfo.gameId");
        plain(server, "event-button", r -> data(Map.of("url", base + "/vgsdk/event-button/" + text(r, "buttonID"))), "buttonID");
        plain(server, "exchange-session", r -> {
            String userId = sessions.get(text(r, "sessionToken"));
            if (userId == null) {
                return refuse("unknown session");
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, userId);
            return data(Map.of("userId", userId, "sessionId", session));
        }, "sessionToken", "sessionType");
        plain(server, "update-ext-info", r -> data(Map.of("message", text(r, "user.userId"))), "user.userId", "extInfo");
        plain(server, "latency-config", r -> data(Map.of("configKey", text(r, "configKey"),
                "value", String.valueOf(System.currentTimeMillis()))), "configKey");
        plain(server, "latency-tracking", r -> data(String.valueOf(count("latency-tracking") + 1)), "latency");

        apollo(server, "discovery", r -> {
            JsonObject found = new JsonObject();
            found.addProperty("id", text(r, "userId"));
            found.add("items", gson.toJsonTree(List.of("user:" + text(r, "userId"))));
            // the socket server the setting names (else this server, which has none); a connection token for the user
            found.add("servers", gson.toJsonTree(List.of(System.getProperty("vgsdk.iam.socket.url", base))));
            String token = UUID.randomUUID().toString();
            socketTokens.put(token, text(r, "userId"));
            found.addProperty("token", token);
            JsonObject answer = data(null);
            answer.add("data", found);
            return answer;
        }, "userId", "accessToken");
        apollo(server, "tracking", r -> data(String.valueOf(r.getAsJsonArray("logs").size())), "logs");
        apollo(server, "app-inbox-category", r -> {
            List<Map<String, String>> categories = new ArrayList<>();
            inbox.keySet().stream().filter(id -> id.startsWith(text(r, "userId") + "/"))
                    .forEach(id -> categories.add(Map.of("id", id, "name", id.substring(id.indexOf('/') + 1))));
            return data(categories);
        }, "userId");
        apollo(server, "app-inbox-message", r -> {
            List<JsonObject> messages = inbox.get(text(r, "categoryId"));
            return messages == null ? ero("unknown category")
                    : data(Map.of("items", messages, "total", messages.size()));
        }, "categoryId");
        apollo(server, "app-inbox-message-read", r -> {
            for (List<JsonObject> messages : inbox.values()) {
                for (JsonObject message : messages) {
                    if (message.get("msgId").getAsString().equals(text(r, "messageId"))) {
                        message.getAsJsonObject("inbox").addProperty("isRead", true);
                        return data(Map.of("success", true));
                    }
                }
            }
            return ero("unknown message");
        }, "messageId");
        apollo(server, "message-count", r -> {
            long unread = inbox.entrySet().stream().filter(e -> e.getKey().startsWith(text(r, "userId") + "/"))
                    .flatMap(e -> e.getValue().stream()).filter(m -> !m.getAsJsonObject("inbox").get("isRead").getAsBoolean()).count();
            return data(Map.of("count", unread));
        }, "userId");
    }

    /** An unread app-inbox message for the user, in the category (the host puts them at its start); returns its id. */
    public synchronized String addInboxMessage(String userId, String category, String title, String description) {
        JsonObject message = new JsonObject();
        message.addProperty("msgId", "msg-" + UUID.randomUUID());
        message.addProperty("title", title);
        message.addProperty("sentAt", System.currentTimeMillis() / 1000);
        message.add("inbox", gson.toJsonTree(Map.of("title", title, "description", description, "isRead", false)));
        inbox.computeIfAbsent(userId + "/" + category, k -> new CopyOnWriteArrayList<>()).add(message);
        return message.get("msgId").getAsString();
    }

    /** The user a socket token was issued to by the discovery; null for one never issued. */
    public String socketUser(String token) {
        return token == null ? null : socketTokens.get(token);
    }

    /** The next n requests are answered 500, without being read. */
    public void failNext(int n) {
        failures.set(n);
    }

    public synchronized List<JsonObject> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, List.of()));
    }

    private int count(String path) {
        return received.getOrDefault(path, List.of()).size();
    }

    private void plain(LocalServer server, String path, Function<JsonObject, JsonObject> answer, String... required) {
        route(server, "/vgsdk/" + path, path, answer, false, required);
    }

    private void apollo(LocalServer server, String path, Function<JsonObject, JsonObject> answer, String... required) {
        route(server, "/apollo/" + path, "apollo/" + path, answer, true, required);
    }

    private void route(LocalServer server, String context, String path, Function<JsonObject, JsonObject> answer,
                       boolean apollo, String... required) {
        server.handle(context, e -> {
            if (!context.equals(e.getRequestURI().getPath())) {
                reply(e, 404, "{}");
                return;
            }
            if (failures.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                reply(e, 500, "");
                return;
            }
            JsonObject request;
            try {
                request = JsonParser.parseString(new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject();
            } catch (RuntimeException ex) {
                reply(e, 400, gson.toJson(apollo ? ero("the body is not a JSON object") : refuse("the body is not a JSON object")));
                return;
            }
            JsonObject result = null;
            for (String key : required) {
                if (!present(request, key)) {
                    result = apollo ? ero(key + " is required") : refuse(key + " is required");
                    break;
                }
            }
            synchronized (this) {
                base = "http://" + e.getRequestHeaders().getFirst("Host");
                caller = e.getRemoteAddress().getAddress().getHostAddress();
                if (result == null) {
                    result = answer.apply(request);
                }
                boolean refused = result.has("ero") || (result.has("returnCode") && result.get("returnCode").getAsInt() < 0);
                if (!refused) {
                    received.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>()).add(request);
                }
                System.out.println("[publisher server] " + path + (refused ? " refused: " : " ") + result);
                reply(e, refused ? 400 : 200, gson.toJson(result));
            }
        });
    }

    private JsonObject data(Object value) {
        JsonObject answer = new JsonObject();
        answer.addProperty("returnCode", 1);
        answer.addProperty("message", "");
        answer.add("data", gson.toJsonTree(value));
        return answer;
    }

    private static JsonObject refuse(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("returnCode", -1);
        answer.addProperty("message", message);
        return answer;
    }

    private static JsonObject ero(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", "400");
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("ero", error);
        return answer;
    }

    private static String translated(JsonObject r, String info) {
        return "[" + text(r, info + ".language") + "] " + text(r, info + ".text");
    }

    /** The value at a dotted path, "" when absent. */
    private static String text(JsonObject o, String path) {
        JsonElement e = at(o, path);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static boolean present(JsonObject o, String path) {
        JsonElement e = at(o, path);
        if (e == null || e.isJsonNull()) {
            return false;
        }
        if (e.isJsonArray()) {
            return e.getAsJsonArray().size() > 0;
        }
        if (e.isJsonObject()) {
            return e.getAsJsonObject().size() > 0;
        }
        return !e.getAsString().trim().isEmpty();
    }

    private static JsonElement at(JsonObject o, String path) {
        JsonElement e = o;
        for (String key : path.split("\\.")) {
            if (e == null || !e.isJsonObject()) {
                return null;
            }
            e = e.getAsJsonObject().get(key);
        }
        return e;
    }

    private static void reply(HttpExchange e, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        e.getResponseHeaders().set("Content-Type", "application/json");
        e.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = e.getResponseBody()) {
                out.write(bytes);
            }
        }
        e.close();
    }
}
