/*
 * Checks a native ICMP MTR result envelope and renders it as a plain-text log, giving back a
 * validity flag, the status and the text. format first enforces the shape: schemaVersion exactly
 * 1, operation "mtr", status completed/cancelled/error, and the cancelled and error fields
 * consistent with that status. Only then does formatRoot walk the header fields, config, hop
 * table, total cost and error. The nullableString/nullableDouble helpers turn missing, JSON-null
 * or wrongly typed values into Java null, and display prints those as "*". Any JSONException or
 * RuntimeException, thrown during validation or rendering, becomes an invalid result that carries
 * the message and echoes the raw input.
 */
package com.rendario.galabasesdk.utils.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Formats native ICMP MTR result JSON into a human readable log text.
 */
public final class NativeIcmpLogFormatter {

    private NativeIcmpLogFormatter() {
    }

    public static FormatResult format(String rawJson) {
        // Blank or whitespace-only input is rejected before parsing; whitespace-only text is still
        // echoed by invalid because it is non-empty.
        if (rawJson == null || rawJson.trim().isEmpty()) {
            return invalid("result is empty", rawJson);
        }

        try {
            JSONObject root = new JSONObject(rawJson);
            Object schemaVersion = root.get("schemaVersion");
            // Both the int and the double view must equal 1, so 1.5 (intValue 1) is rejected and
            // so is the string "1"; root.get throws if the key is missing.
            if (!(schemaVersion instanceof Number)
                    || ((Number) schemaVersion).intValue() != 1
                    || ((Number) schemaVersion).doubleValue() != 1.0) {
                throw new JSONException("unsupported schemaVersion: " + schemaVersion);
            }

            String operation = requireString(root, "operation");
            if (!"mtr".equals(operation)) {
                throw new JSONException("unsupported operation: " + operation);
            }

            String status = requireString(root, "status");
            if (!"completed".equals(status)
                    && !"cancelled".equals(status)
                    && !"error".equals(status)) {
                throw new JSONException("unsupported status: " + status);
            }
            validateStatusFields(root, status);

            return new FormatResult(true, status, formatRoot(root, status));
        } catch (JSONException | RuntimeException e) {
            return invalid(safeMessage(e), rawJson);
        }
    }

    private static void validateStatusFields(JSONObject root, String status) throws JSONException {
        // get throws when the key is absent, so cancelled is required and must be a real boolean.
        Object cancelled = root.get("cancelled");
        if (!(cancelled instanceof Boolean)) {
            throw new JSONException("invalid field: cancelled");
        }
        // cancelled must be true exactly when status is "cancelled", e.g. status "error" with
        // cancelled true is rejected.
        if (((Boolean) cancelled).booleanValue() != "cancelled".equals(status)) {
            throw new JSONException("status and cancelled are inconsistent");
        }

        Object error = root.get("error");
        boolean errorPresent = error instanceof JSONObject;
        // The key must exist and hold either JSON null or an object; a string, number or missing
        // key fails here.
        if (error != JSONObject.NULL && !errorPresent) {
            throw new JSONException("invalid field: error");
        }
        // An error object must be present exactly when status is "error", and JSON null otherwise.
        if (errorPresent != "error".equals(status)) {
            throw new JSONException("status and error are inconsistent");
        }
    }

    private static String formatRoot(JSONObject root, String status) {
        StringBuilder out = new StringBuilder();
        out.append("Native ICMP MTR\n");
        out.append("status: ").append(status).append('\n');
        out.append("target: ").append(display(nullableString(root, "target"))).append('\n');
        out.append("resolver: ").append(display(nullableString(root, "resolver"))).append('\n');
        out.append("resolvedIp: ").append(display(nullableString(root, "resolvedIp"))).append('\n');
        out.append("resolvedIpType: ").append(display(nullableString(root, "resolvedIpType"))).append('\n');

        appendConfig(out, root.optJSONObject("config"));

        String routeMeaning = nullableString(root, "routeMeaning");
        if (routeMeaning != null && !routeMeaning.isEmpty()) {
            out.append("routeMeaning: ").append(routeMeaning).append('\n');
        }

        JSONArray hops = root.optJSONArray("hops");
        if (hops == null || hops.length() <= 0) {
            out.append("hops: none\n");
        } else {
            appendHopHeader(out);
            for (int i = 0; i < hops.length(); i++) {
                JSONObject hop = hops.optJSONObject(i);
                if (hop != null) {
                    appendHop(out, hop);
                }
            }
        }

        // cancelled was already validated as a boolean, so the false default is never used for
        // valid input.
        out.append("cancelled: ").append(root.optBoolean("cancelled", false)).append('\n');
        Double totalCostMs = nullableDouble(root, "totalCostMs");
        out.append("totalCost: ").append(formatMillis(totalCostMs)).append('\n');
        appendError(out, root.optJSONObject("error"));
        return out.toString();
    }

    private static void appendConfig(StringBuilder out, JSONObject config) {
        if (config == null) {
            out.append("config: *\n");
            return;
        }
        // The label says maxHop but the value comes from the maxTtl key; missing or non-numeric
        // ints print as 0.
        out.append("config: maxHop=").append(config.optInt("maxTtl", 0))
                .append(", rounds=").append(config.optInt("rounds", 0))
                .append(", roundDurationMs=").append(config.optInt("roundDurationMs", 0))
                .append(", strategy=").append(display(nullableString(config, "strategy")))
                .append('\n');
    }

    private static void appendHopHeader(StringBuilder out) {
        // Header, separator and hop rows share the same column widths under Locale.US, so the
        // table lines up.
        out.append(String.format(Locale.US, "%-4s %-16s %6s %5s %9s %9s %9s %s\n",
                "hop", "ip", "loss", "resp", "min", "avg", "max", "note"));
        out.append(String.format(Locale.US, "%-4s %-16s %6s %5s %9s %9s %9s %s\n",
                "---", "----------------", "------", "-----",
                "---------", "---------", "---------", "----"));
    }

    private static void appendHop(StringBuilder out, JSONObject hop) {
        int requestedProbeCount = hop.optInt("requestedProbeCount", 0);
        int completedProbeCount = hop.optInt("completedProbeCount", 0);
        int responseCount = hop.optInt("responseCount", 0);

        // %-16s pads but does not truncate, so an IP longer than 16 characters (e.g. IPv6) pushes
        // the later columns right.
        out.append(String.format(Locale.US, "%-4d %-16s %6s %5d %9s %9s %9s %s\n",
                hop.optInt("ttl", 0),
                display(nullableString(hop, "ip")),
                formatLoss(completedProbeCount, responseCount),
                responseCount,
                formatMillis(nullableDouble(hop, "minRttMs")),
                formatMillis(nullableDouble(hop, "avgRttMs")),
                formatMillis(nullableDouble(hop, "maxRttMs")),
                buildHopNote(hop, completedProbeCount, requestedProbeCount)));
    }

    /**
     * Note parts appear in fixed order and only when informative, e.g. 2 of 3 probes with reached
     * true gives "probes=2/3, reached".
     */
    private static String buildHopNote(JSONObject hop, int completedProbeCount, int requestedProbeCount) {
        List<String> parts = new ArrayList<>();
        if (completedProbeCount != requestedProbeCount) {
            parts.add("probes=" + completedProbeCount + "/" + requestedProbeCount);
        }
        if (hop.optBoolean("reached", false)) {
            parts.add("reached");
        }

        appendValue(parts, "socketError", nullableString(hop, "socketError"));
        appendValue(parts, "icmpError", nullableString(hop, "icmpError"));

        JSONArray responders = hop.optJSONArray("responders");
        if (shouldDisplayResponders(hop, responders)) {
            parts.add("responders=" + formatResponders(responders));
        }
        if (hop.optBoolean("cancelled", false)) {
            parts.add("cancelled");
        }
        return join(parts);
    }

    private static boolean shouldDisplayResponders(JSONObject hop, JSONArray responders) {
        if (responders == null || responders.length() == 0) {
            return false;
        }
        if (responders.length() > 1) {
            return true;
        }

        JSONObject firstResponder = responders.optJSONObject(0);
        if (firstResponder == null) {
            return false;
        }

        String responderIp = nullableString(firstResponder, "ip");
        String responderIcmpError = nullableString(firstResponder, "icmpError");
        String hopIp = nullableString(hop, "ip");
        return responderIcmpError != null
                || responderIp == null
                || !responderIp.equals(hopIp);
    }

    private static String formatResponders(JSONArray responders) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < responders.length(); i++) {
            JSONObject responder = responders.optJSONObject(i);
            if (responder == null) {
                continue;
            }
            StringBuilder item = new StringBuilder(display(nullableString(responder, "ip")));
            String icmpError = nullableString(responder, "icmpError");
            if (icmpError != null && !icmpError.isEmpty()) {
                item.append('(').append(icmpError).append(')');
            }
            parts.add(item.toString());
        }
        return join(parts);
    }

    /**
     * A null error object is the normal case for completed and cancelled results and adds no line.
     */
    private static void appendError(StringBuilder out, JSONObject error) {
        if (error == null) {
            return;
        }
        out.append("error: ")
                .append(display(nullableString(error, "stage")))
                .append('/')
                .append(display(nullableString(error, "code")))
                .append(": ")
                .append(display(nullableString(error, "message")))
                .append('\n');
    }

    private static void appendValue(List<String> parts, String key, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        parts.add(key + "=" + value);
    }

    /**
     * Joins with ", " and returns an empty string for an empty list, which leaves the note column
     * blank.
     */
    private static String join(List<String> parts) {
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (out.length() > 0) {
                out.append(", ");
            }
            out.append(part);
        }
        return out.toString();
    }

    /**
     * Loss is measured against completed probes, not requested ones: 4 completed and 3 responses
     * gives (1 - 0.75) * 100 = "25%". Zero completed prints "-" to avoid dividing by zero.
     */
    private static String formatLoss(int completedProbeCount, int responseCount) {
        if (completedProbeCount <= 0) {
            return "-";
        }
        double loss = (1.0 - ((double) responseCount / completedProbeCount)) * 100.0;
        return String.format(Locale.US, "%.0f%%", loss);
    }

    /**
     * Null, meaning a missing or non-numeric value, prints "-"; otherwise two decimals, e.g. 3.5
     * becomes "3.50ms".
     */
    private static String formatMillis(Double value) {
        if (value == null) {
            return "-";
        }
        return String.format(Locale.US, "%.2fms", value);
    }

    /**
     * isNull is true for both a missing key and JSON null; a present non-string value such as a
     * number also yields null rather than being converted.
     */
    private static String nullableString(JSONObject object, String key) {
        if (object == null || object.isNull(key)) {
            return null;
        }
        Object value = object.opt(key);
        return value instanceof String ? (String) value : null;
    }

    /**
     * Any Number type is widened to Double; strings like "12.5" are not parsed and yield null.
     */
    private static Double nullableDouble(JSONObject object, String key) {
        if (object == null || object.isNull(key)) {
            return null;
        }
        Object value = object.opt(key);
        return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : null;
    }

    /**
     * Missing keys throw from get; non-string or empty values throw with the field name, which
     * becomes the parse error text.
     */
    private static String requireString(JSONObject object, String key) throws JSONException {
        Object value = object.get(key);
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            throw new JSONException("invalid field: " + key);
        }
        return (String) value;
    }

    private static String display(String value) {
        return value == null || value.isEmpty() ? "*" : value;
    }

    /**
     * Invalid results always report an empty status and start with the same title line as valid
     * output.
     */
    private static FormatResult invalid(String errorMessage, String rawJson) {
        StringBuilder out = new StringBuilder();
        out.append("Native ICMP MTR\n");
        out.append("resultParseError: ").append(errorMessage);
        if (rawJson != null && !rawJson.isEmpty()) {
            out.append("\nrawJson:\n").append(rawJson);
        }
        return new FormatResult(false, "", out.toString());
    }

    /**
     * Falls back to the exception class name, e.g. "NullPointerException", when there is no
     * message.
     */
    private static String safeMessage(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null || message.isEmpty() ? throwable.getClass().getSimpleName() : message;
    }

    /**
     * When valid is false, status is "" and text holds the parse error plus any raw JSON.
     */
    public static final class FormatResult {
        public final boolean valid;
        public final String status;
        public final String text;

        private FormatResult(boolean valid, String status, String text) {
            this.valid = valid;
            this.status = status;
            this.text = text;
        }
    }
}
