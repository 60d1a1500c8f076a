/*
 * Binds a socket descriptor sent by the game to a network type through NetworkStateManager,
 * returning "true" when the bind is requested and an empty string otherwise.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;

import androidx.annotation.Keep;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.galalog.log.LogManager;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.network.NetworkStateManager;

import org.json.JSONObject;

@Keep
public class BindSocketFunction implements GalaSdkIFunction {

    /**
     * 绑定socket
     */
    @Override
    public Object call(String data, Activity activity) {
        try {
            // The raw payload is passed to CustomFunction's firebase_crashlytics_log entry before
            // parsing, so even a payload that fails to parse is passed on.
            CustomFunction.call("firebase_crashlytics_log", "绑定socket：" + data);
            JSONObject jsonObject = new JSONObject(data);
            int networkType = jsonObject.optInt("networkType", -1);
            int fd = jsonObject.optInt("fd", -1);
            // -1 marks a missing key, so both values are required; e.g. {"networkType":1} returns
            // an empty string without binding.
            if(networkType != -1 && fd != -1) {
                NetworkStateManager.getInstance().bindSocket(networkType, fd);
                return "true";
            }
            return "";
        } catch (Exception e) {
            // Failures go both to the local log and to the platform log, with the full stack
            // trace.
            GalaLogManager.e(e);
            LogManager.platform().error("bindSocket 失败：" + GalaLogManager.getThrowableStackTrace(e),
                    "网络双通道");
            return "";
        }
    }
}
