/*
 * Builds OkHttp Request objects but never sends them. It covers a GET with query parameters, POSTs
 * of protobuf bytes, form fields or JSON text, and a multipart upload of form fields and files.
 * Most builders accept a null parameter set and send an empty body or no parameters; the String
 * JSON overload takes its text as given.
 */
package com.norlelor.okhttp.net;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 创建各类请求
 */
public class RequestCreateManager {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType PROTOBUF = MediaType.parse("application/x-protobuf");
    private static final MediaType STREAM = MediaType.parse("application/octet-stream");

    public static Request createGetRequest(String url, RequestParams params) {
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.urlParams.entrySet()) {
                builder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return new Request.Builder().url(builder.build()).get().build();
    }

    public static Request createPostRequest(String url, byte[] params) {
        // A null payload becomes an empty protobuf body, so the request is still sent as a POST.
        return new Request.Builder().url(url).post(RequestBody.create(PROTOBUF, params == null ? new byte[0] : params)).build();
    }

    public static Request createPostRequest(String url, Map<String, String> params) {
        FormBody.Builder body = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                body.add(entry.getKey(), entry.getValue());
            }
        }
        return new Request.Builder().url(url).post(body.build()).build();
    }

    public static Request createPostRequest(String url, JSONObject params) {
        // A null JSONObject is sent as the empty object {}.
        return createPostRequest(url, params == null ? "{}" : params.toString());
    }

    public static Request createPostRequest(String url, String json) {
        return new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build();
    }

    public static Request createMultipartRequest(String url, RequestParams params, List<File> files) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null) {
            for (Map.Entry<String, String> entry : params.urlParams.entrySet()) {
                body.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }
        if (files != null) {
            for (File file : files) {
                // Every file goes under the same part name "file", so the server sees the files as
                // repeated values of one field. The file's bytes are read when the request is
                // written, not here.
                body.addFormDataPart("file", file.getName(), RequestBody.create(STREAM, file));
            }
        }
        return new Request.Builder().url(url).post(body.build()).build();
    }
}
