// Stand-in for the NetEase YiDun device-token SDK (vendor AAR, not served by Maven Central): init succeeds for a
// non-empty app id (an empty one fails); getToken then answers code 200 with a token made from the app id and the
// device (an MD5 of app id + ANDROID_ID), and before a good init a failure result without a token.
package com.netease.mobsec.xs;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.netease.mobsec.xs.network.Result;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NTESCSDevice {
    private static final NTESCSDevice INSTANCE = new NTESCSDevice();
    private Context context;
    private String appId;

    public static NTESCSDevice get() {
        return INSTANCE;
    }

    public boolean init(Context context, String appId, String key, NTESCSConfig config) {
        if (TextUtils.isEmpty(appId)) {
            Log.w("NTESCSDevice", "no app id");
            return false;
        }
        this.context = context;
        this.appId = appId;
        return true;
    }

    public Result getToken() {
        if (appId == null) {
            return new Result(-1, null);
        }
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            StringBuilder token = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest((appId + device).getBytes(StandardCharsets.UTF_8))) {
                token.append(String.format("%02x", b));
            }
            return new Result(200, token.toString());
        } catch (NoSuchAlgorithmException e) {
            return new Result(-1, null);
        }
    }
}
