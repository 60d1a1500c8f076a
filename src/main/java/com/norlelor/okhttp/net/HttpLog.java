/*
 * Writes network log lines at debug level under one fixed tag through GalaLogManager.
 */
package com.norlelor.okhttp.net;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

/**
 * 网络请求日志
 */
public class HttpLog {

    private static final String TAG = "GalaLogManager-Okhttp";

    public static void log(String message) {
        GalaLogManager.d(TAG, message);
    }
}
