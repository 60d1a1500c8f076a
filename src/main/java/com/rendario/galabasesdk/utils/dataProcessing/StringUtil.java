package com.rendario.galabasesdk.utils.dataProcessing;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.TreeMap;

public class StringUtil {
    /**
     * The 32-character MD5 hex of src, upper case when upperCase is true; "" when src is null.
     */
    public static String md5Decode32(String src, boolean upperCase) {
        if (src == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(src.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(upperCase ? "%02X" : "%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean checkIsEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * A request's signature: the MD5 of its fields as key=value pairs in key order, joined by '&'.
     */
    public static String ms5Sign(JSONObject jsonObject) {
        TreeMap<String, String> sorted = new TreeMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            sorted.put(key, jsonObject.optString(key));
        }
        StringBuilder text = new StringBuilder();
        for (String key : sorted.keySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(key).append('=').append(sorted.get(key));
        }
        return md5Decode32(text.toString(), false);
    }
}
