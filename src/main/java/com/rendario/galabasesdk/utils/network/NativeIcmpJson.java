/*
 * Builds the JSON documents that run() returns when there is no native result: error reports and
 * cancellation reports for an MTR operation. Both share one layout. It holds schema version 1, the
 * target, the resolver, the normalized config, an empty hops array and null resolved-address
 * fields. The two differ only in status, the cancelled flag and the error object.
 */
package com.rendario.galabasesdk.utils.network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeIcmpJson {

    private static final int SCHEMA_VERSION = 1;
    private static final String OPERATION_MTR = "mtr";
    private static final String STRATEGY = "round-robin-probe";

    private NativeIcmpJson() {
    }

    /**
     * stage names where the run failed. In run() it is "input", "environment", "dns" or "native".
     */
    static String error(String target, String resolver, String stage, String code, String message,
                        NativeIcmp.Config config, double totalCostMs) {
        return result("error", target, resolver, false, stage, code, message, config, totalCostMs);
    }

    static String cancelled(String target, String resolver, NativeIcmp.Config config, double totalCostMs) {
        // The error object is written as null because errorStage is null.
        return result("cancelled", target, resolver, true, null, null, null, config, totalCostMs);
    }

    private static String result(String status, String target, String resolver, boolean cancelled,
                         String errorStage, String errorCode, String errorMessage,
                         NativeIcmp.Config config, double totalCostMs) {
        try {
            JSONObject result = new JSONObject();
            result.put("schemaVersion", SCHEMA_VERSION);
            result.put("operation", OPERATION_MTR);
            result.put("status", status);
            result.put("target", nullable(target));
            result.put("resolver", nullable(resolver));
            result.put("resolvedIp", JSONObject.NULL);
            result.put("resolvedIpType", JSONObject.NULL);
            result.put("routeMeaning", JSONObject.NULL);

            JSONObject configuration = new JSONObject();
            configuration.put("maxTtl", config.maxTtl);
            configuration.put("rounds", config.rounds);
            configuration.put("roundDurationMs", config.roundDurationMs);
            configuration.put("strategy", STRATEGY);
            result.put("config", configuration);

            result.put("hops", new JSONArray());
            result.put("cancelled", cancelled);
            // A negative cost is clamped to zero.
            result.put("totalCostMs", Math.max(0D, totalCostMs));
            // errorStage alone decides whether an error object is written. A null code or message
            // is then left out, because JSONObject.put with a null value removes the key.
            if (errorStage == null) {
                result.put("error", JSONObject.NULL);
            } else {
                JSONObject error = new JSONObject();
                error.put("stage", errorStage);
                error.put("code", errorCode);
                error.put("message", errorMessage);
                result.put("error", error);
            }
            return result.toString();
        } catch (JSONException error) {
            // Wraps the checked JSONException in an unchecked one, so callers need not handle it.
            throw new IllegalStateException("Failed to build Native ICMP result", error);
        }
    }

    /**
     * JSONObject.NULL keeps the key present as JSON null, whereas a plain null would drop the key.
     */
    private static Object nullable(String value) {
        return value == null ? JSONObject.NULL : value;
    }
}
