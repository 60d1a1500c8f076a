package com.rendario.galabasesdk.base.functions;

import android.app.Activity;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.base.ui.commonWeb.WebViewManager;

/**
 * Passes an event from the game to the page in the in-game web view (its handleSdkEvent). Data is
 * "eventName{#}eventData", the SDK's separator; without one, the whole data is the event name.
 */
public class UnityCallWebFunction implements GalaSdkIFunction {

    @Override
    public Object call(String jsonData, Activity activity) {
        if (jsonData == null || jsonData.isEmpty()) {
            return "false";
        }
        String[] parts = jsonData.split("\\{#\\}", 2);
        WebViewManager.getInstance().unityCallWeb(parts[0], parts.length > 1 ? parts[1] : "");
        return "true";
    }
}
