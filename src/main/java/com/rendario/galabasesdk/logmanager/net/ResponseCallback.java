/*
 * Outcome callback for a request: a failure with its Call and exception, or the response as a
 * string.
 */
package com.rendario.galabasesdk.logmanager.net;

import okhttp3.Call;

/**
 * 旧日志系统的请求回调
 */
public interface ResponseCallback {
    void onFailure(Call call, Exception e);

    void onResponse(String responseString);
}
