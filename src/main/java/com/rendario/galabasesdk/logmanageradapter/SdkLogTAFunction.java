/*
 * Bridge function that parses the data into a JSONObject and passes it to LogManagerHelper's TA
 * logging. Text that is not a JSON object is logged and dropped.
 */
package com.rendario.galabasesdk.logmanageradapter;

import android.app.Activity;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TA 打点（gala_base_sdk_log_ta），参数为一个事件的 JSON 对象
 */
public class SdkLogTAFunction implements GalaSdkIFunction {

    @Override
    public Object call(String data, Activity activity) {
        try {
            LogManagerHelper.getInstance().logTAFromPlatform(activity, new JSONObject(data));
        } catch (JSONException e) {
            GalaLogManager.e("TA 日志", "打点参数不是 JSON 对象：" + data, e);
        }
        // Returns null in both cases, so the caller cannot tell a dropped event from a logged one.
        return null;
    }
}
