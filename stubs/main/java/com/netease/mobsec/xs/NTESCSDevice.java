// Stand-in for the NetEase YiDun device-token SDK (vendor AAR, not served by Maven Central): init answers false
// and getToken answers a failure result without a token ("not available").
package com.netease.mobsec.xs;

import android.content.Context;
import android.util.Log;

import com.netease.mobsec.xs.network.Result;

public class NTESCSDevice {
    private static final NTESCSDevice INSTANCE = new NTESCSDevice();

    public static NTESCSDevice get() {
        return INSTANCE;
    }

    public boolean init(Context context, String appId, String key, NTESCSConfig config) {
        Log.w("NTESCSDevice", "YiDun device SDK not available");
        return false;
    }

    public Result getToken() {
        return new Result(-1, null);
    }
}
