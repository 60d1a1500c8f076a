/*
 * Singleton whose platformLogTGA makes no request. It calls onFailure at once on the caller's
 * thread with a null Call and an UnsupportedOperationException, or does nothing if the callback is
 * null.
 */
package com.rendario.galabasesdk.logmanager.net;

import android.content.Context;

/**
 * 旧日志系统的网络请求（只供 OldLogManager 编译）：本构建不含旧系统的服务器，回调失败
 */
public class NetworkManager {

    private static final NetworkManager sInstance = new NetworkManager();

    public static NetworkManager getInstance() {
        return sInstance;
    }

    public void platformLogTGA(Context context, String eventName, String ext, ResponseCallback callback) {
        if (callback != null) {
            callback.onFailure(null, new UnsupportedOperationException("old log system not available"));
        }
    }
}
