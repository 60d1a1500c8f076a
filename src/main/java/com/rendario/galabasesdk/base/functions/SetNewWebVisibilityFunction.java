package com.rendario.galabasesdk.base.functions;

import android.app.Activity;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.base.ui.commonWeb.WebViewManager;

/**
 * Shows ("true") or hides (anything else) the open in-game web view without closing it.
 */
public class SetNewWebVisibilityFunction implements GalaSdkIFunction {

    @Override
    public Object call(String jsonData, Activity activity) {
        WebViewManager.getInstance().setVisibility(Boolean.parseBoolean(jsonData == null ? null : jsonData.trim()));
        return "";
    }
}
