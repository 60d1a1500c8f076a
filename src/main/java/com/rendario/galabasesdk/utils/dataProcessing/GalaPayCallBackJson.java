/*
 * Builds the JSON string that reports a payment's order ids back to the game.
 */
package com.rendario.galabasesdk.utils.dataProcessing;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * The game's pay result: {"orderIds":[...]} and, when given, "failedOrderIds".
 */
public class GalaPayCallBackJson {
    public static String Create(List<String> orderIds, List<String> failedOrderIds) {
        JSONObject json = new JSONObject();
        try {
            json.put("orderIds", new JSONArray(orderIds));
            // A null list leaves the "failedOrderIds" key out, so the game gets only "orderIds".
            if (failedOrderIds != null) {
                json.put("failedOrderIds", new JSONArray(failedOrderIds));
            }
        } catch (Exception ignored) {
        }
        // If a put throws, the error is swallowed and whatever was built so far is returned, at
        // least "{}".
        return json.toString();
    }
}
