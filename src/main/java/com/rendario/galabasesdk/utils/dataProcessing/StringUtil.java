package com.rendario.galabasesdk.utils.dataProcessing;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * String helpers: emptiness, MD5 hex, request signatures.
 */
public class StringUtil {
    public static boolean checkIsEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** The 32-character MD5 hex of src (UTF-8), lower case unless upperCase. */
    public static String md5Decode32(String src, boolean upperCase) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(src.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(32);
            for (byte b : digest) {
                hex.append(String.format(upperCase ? "%02X" : "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The signature of a request's fields: the MD5 of "k1=v1&k2=v2..." with the keys in sorted
     * order.
     */
    public static String ms5Sign(JSONObject fields) throws JSONException {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        Collections.sort(keys);
        StringBuilder text = new StringBuilder();
        for (String key : keys) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(key).append('=').append(fields.getString(key));
        }
        return md5Decode32(text.toString(), false);
    }
}
