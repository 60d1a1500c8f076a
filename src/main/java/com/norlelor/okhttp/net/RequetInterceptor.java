/*
 * Throttles repeated requests and logs traffic. A request whose full URL was let through less than
 * minTime (500 ms) ago gets a synthetic 9999 response at once and never reaches the network. Other
 * requests proceed, and the interceptor logs the URL, POST form fields as JSON, up to 1 MiB of
 * response body and the elapsed time.
 */
package com.norlelor.okhttp.net;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequetInterceptor implements Interceptor {

    //防止频繁点击
    Map<String, Long> requestTimeList = new HashMap<>();
    private final int minTime = 500;

    public RequetInterceptor() {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request oldrequest = chain.request();

        HttpUrl oldHttpUrl = oldrequest.url();
        if (isFastRequested(oldHttpUrl.toString())) {//请求过快
            // The empty application/json body gives CommonPbCallback a zero-length read, and that
            // class checks code 9999 first.
            Response rsp = new Response.Builder().code(9999).protocol(Protocol.HTTP_2).message("Network is fast").body(ResponseBody.create(MediaType.parse("application/json"), "")).request(chain.request()).build();
            return rsp;//会直接给onResponse回调
        }

        Request.Builder request = oldrequest.newBuilder().url(oldHttpUrl.toString());

        long st = System.currentTimeMillis();
        HttpLog.log("\nrequestUrl=" + oldHttpUrl.toString());
        if ("POST".equals(oldrequest.method())) {
            try {
                JSONObject js = new JSONObject();
                if (oldrequest.body() instanceof FormBody) {
                    FormBody fb = (FormBody) oldrequest.body();
                    for (int i = 0; i < fb.size(); i++) {
                        // Names and values are logged in their URL-encoded form; non-form POST
                        // bodies are not logged.
                        js.put(fb.encodedName(i), fb.encodedValue(i));
                    }
                    HttpLog.log("入参JSON= " + js.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        Response response = chain.proceed(request.build());
        // peekBody copies at most 1048576 bytes without consuming the body, so the caller still
        // reads the full response.
        HttpLog.log("出参JSON=" + response.peekBody(1048576L).string());

        long et = System.currentTimeMillis();
        HttpLog.log("----------耗时:" + (et - st) + "毫秒----------");


        return response;
    }

    public synchronized boolean isFastRequested(String url) {
        Long lasttime = 0L;
        if (requestTimeList.containsKey(url)) {
            lasttime = requestTimeList.get(url);
        }
        // The stored time changes only when a request is let through, so rejected calls don't
        // extend the window: a call at t=1000 passes, one at t=1300 is rejected and one at t=1600
        // passes. An unseen URL is compared against 0 and passes.
        if ((System.currentTimeMillis() - lasttime) < minTime) {//请求过快
            return true;
        } else {
            long now = System.currentTimeMillis();
            requestTimeList.put(url, now);
        }
        return false;
    }
}
