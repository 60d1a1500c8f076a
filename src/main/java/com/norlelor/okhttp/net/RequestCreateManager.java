package com.norlelor.okhttp.net;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Builds the requests the SDK sends.
 */
public class RequestCreateManager {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * POST with the params as a JSON body.
     */
    public static Request createPostRequest(String url, JSONObject params) {
        String body = params == null ? "{}" : params.toString();
        return new Request.Builder().url(url).post(RequestBody.create(body, JSON)).build();
    }
}
