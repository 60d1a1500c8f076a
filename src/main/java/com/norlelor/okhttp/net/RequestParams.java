/*
 * Collects string parameters in insertion order; RequestCreateManager reads urlParams directly.
 */
package com.norlelor.okhttp.net;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 请求参数（键值对）
 */
public class RequestParams {

    public final Map<String, String> urlParams = new LinkedHashMap<>();

    public RequestParams() {
    }

    public RequestParams(Map<String, String> source) {
        if (source != null) {
            urlParams.putAll(source);
        }
    }

    public void put(String key, String value) {
        // A null key or value is dropped silently, and a repeated key replaces the earlier value.
        if (key != null && value != null) {
            urlParams.put(key, value);
        }
    }
}
