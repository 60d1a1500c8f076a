/*
 * Closes the web community through its manager. When the activity is null it uses the SDK's global
 * context instead, and it returns "false" only when neither is available.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;
import android.content.Context;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.base.ui.webCommunity.GalaWebCommunityManager;
import com.rendario.galabasesdk.utils.macro.GalaContext;

/**
 * Closes the full-screen web community page (and any other WebviewActivity) by its broadcast.
 */
public class CloseWebCommunityFunction implements GalaSdkIFunction {

    @Override
    public Object call(String jsonData, Activity activity) {
        // The fallback lets the game close the page even without a live activity.
        Context context = activity != null ? activity : GalaContext.getContext();
        if (context == null) {
            return "false";
        }
        GalaWebCommunityManager.getInstance().close(context);
        return "true";
    }
}
