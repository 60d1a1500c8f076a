// Stand-in for the publisher's support web page (test scope, a handler on LocalServer): the page that
// PASS.showCustomerSupport and the support center open, at "<base>/support/<game id>/?do=Cskh.show&...". It checks
// the link as the page's server would: the action is Cskh.show and sig is the signature of userId, accType and ts
// (MD5 of the three joined); it then answers a page naming the user, role and server it was opened for, else 403.
// The SDK is pointed at it by the system property vgsdk.support.url (e.g. "<base>/support/%s").
package host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public final class SupportPage {
    public static final String PATH = "/support/";

    private SupportPage() {
    }

    /** Serves the page under PATH; returns the address pattern for vgsdk.support.url. */
    public static String addTo(LocalServer server, String base) {
        server.handle(PATH, SupportPage::answer);
        return base + PATH + "%s";
    }

    private static void answer(HttpExchange e) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = e.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String sig = md5(q.getOrDefault("userId", "") + q.getOrDefault("accType", "") + q.getOrDefault("ts", ""));
        boolean ok = "Cskh.show".equals(q.get("do")) && sig.equals(q.get("sig"));
        String page = ok
                ? "<html><body><h1>Support</h1><p>" + q.get("userId") + " " + q.get("rolename") + " " + q.get("serverid")
                + "</p></body></html>"
                : "<html><body>link refused</body></html>";
        System.out.println("[support page] " + (ok ? "opened for " + q.get("userId") : "refused " + e.getRequestURI()));
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        e.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        e.sendResponseHeaders(ok ? 200 : 403, body.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (java.security.NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
