/*
 * Logs the stop through CustomFunction, then stops the network monitoring that
 * StartNetworkMonitoringFunction began, and returns an empty string.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.utils.network.NetworkStateManager;

public class StopNetworkMonitoringFunction implements GalaSdkIFunction {
    @Override
    public Object call(String params, Activity activity) {
        CustomFunction.call("firebase_crashlytics_log", "结束网络监听");
        NetworkStateManager.getInstance().stopMonitoring(activity);
        return "";
    }
}
