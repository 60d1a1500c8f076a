package com.rendario.galabasesdk.base.functions;

import android.app.Activity;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.base.ui.commonWeb.WebViewManager;

/**
 * Closes the in-game web view opened by gala_base_open_new_web, if one is open.
 */
public class CloseNewWebFunction implements GalaSdkIFunction {

    @Override
    public Object call(String jsonData, Activity activity) {
        WebViewManager.getInstance().closeWebView();
        return "";
    }
}
