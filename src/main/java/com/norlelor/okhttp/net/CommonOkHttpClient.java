/*
 * Keeps one OkHttpClient for every call made through this class, with 10 s connect and 30 s read
 * and write timeouts and redirects followed. The three methods differ only in how the answer comes
 * back: queued to CommonPbCallback with the handle, queued to the caller's Callback, or returned
 * synchronously.
 */
package com.norlelor.okhttp.net;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * 共用的 OkHttpClient：请求过快拦截与日志（RequetInterceptor）
 */
public class CommonOkHttpClient {

    /**
     * Built once when the class loads, so all calls share its connection pool and interceptor
     * chain.
     */
    private static final OkHttpClient sClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true)
            .addInterceptor(new RequetInterceptor())
            .build();

    /**
     * 回包按 protobuf 解析后回调到主线程
     */
    public static Call createCallWithPbAnalysis(Request request, ResposeDataHandle handle) {
        Call call = sClient.newCall(request);
        // enqueue returns at once and runs the call on OkHttp's dispatcher threads; the returned
        // Call lets the caller cancel it.
        call.enqueue(new CommonPbCallback(handle));
        return call;
    }

    public static Call createCall(Request request, Callback callback) {
        Call call = sClient.newCall(request);
        call.enqueue(callback);
        return call;
    }

    public static Response execute(Request request) throws IOException {
        // Blocks the calling thread until the answer arrives, and the caller must close the
        // Response.
        return sClient.newCall(request).execute();
    }
}
