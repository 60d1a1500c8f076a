/*
 * Bridge function that passes the caller's raw data string unchanged to
 * LogManagerHelper.logFromUnity and always returns null.
 */
package com.rendario.galabasesdk.logmanageradapter;

import android.app.Activity;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;

/**
 * 游戏日志（gala_base_sdk_log），参数为 LogManagerHelper.logFromUnity 的 JSON
 */
public class SdkLogFunction implements GalaSdkIFunction {

    @Override
    public Object call(String data, Activity activity) {
        LogManagerHelper.getInstance().logFromUnity(activity, data);
        return null;
    }
}
