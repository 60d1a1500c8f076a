/*
 * Opens a URL in the SDK's in-app web view activity, reading display options from the request
 * JSON. Every option flag defaults to false when absent, and orientation comes from the activity's
 * current landscape state rather than from the request. An empty or missing url only logs an
 * error, and a parse or launch exception is printed as a stack trace. The call returns "" either
 * way.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;
import android.text.TextUtils;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.base.ui.webCommunity.WebviewActivity;
import com.rendario.galabasesdk.utils.deviceInfo.DisplayUtils;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import org.json.JSONObject;

public class OpenInternalBrowserFunction implements GalaSdkIFunction {
    @Override
    public Object call(String jsonData, Activity activity) {
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            String url = jsonObject.optString("url");
            if(TextUtils.isEmpty(url)) {
                GalaLogManager.LogE("OpenInternalBrowserFunction: Url is Empty");
            } else {
                boolean openInBrowserOnFail = jsonObject.optBoolean("openInBrowserOnFail", false);
                boolean followCutoutSide = jsonObject.optBoolean("followCutoutSide", false);
                boolean showCloseButton = jsonObject.optBoolean("showCloseButton", false);
                boolean showRefreshButton = jsonObject.optBoolean("showRefreshButton", false);
                boolean showBackButton = jsonObject.optBoolean("showBackButton", false);
                boolean showOpenInExternalBrowserButton = jsonObject.optBoolean("showOpenInExternalBrowserButton", false);
                boolean isLandscape = DisplayUtils.isLandscape(activity);
                // Arguments are positional, so the order must stay: landscape, fallback, an empty
                // string, then close, refresh, back, external-browser and cutout-side.
                WebviewActivity.launch(activity, url, isLandscape, openInBrowserOnFail, "", showCloseButton, showRefreshButton, showBackButton, showOpenInExternalBrowserButton, followCutoutSide);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
