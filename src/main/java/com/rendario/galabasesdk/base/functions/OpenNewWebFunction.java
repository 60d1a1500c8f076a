/*
 * Turns a JSON request into WebViewOptions and asks the shared WebViewManager to open an in-app
 * web view over the given activity. Every field is optional and falls back to a default, so the
 * only failures are unparsable JSON or an exception while building or opening the view. Those are
 * logged and swallowed. The result is always an empty string, so the caller cannot tell success
 * from failure through it.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.base.ui.commonWeb.WebViewManager;
import com.rendario.galabasesdk.base.ui.commonWeb.WebViewOptions;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import org.json.JSONObject;

public class OpenNewWebFunction implements GalaSdkIFunction {

    @Override
    public Object call(String jsonData, Activity activity) {
        try {
            // Malformed jsonData makes this constructor throw, which skips everything below and
            // lands in the catch.
            JSONObject jsonObject = new JSONObject(jsonData);

            // url and tag default to empty strings rather than null, so the builder always
            // receives non-null strings.
            String url = jsonObject.optString("url", "");
            String tag = jsonObject.optString("tag", "");

            // Ratios default to 1.0 width, 1.0 height and 0.0 offsets; e.g. {"widthRatio":0.5}
            // yields 0.5, 1.0, 0.0, 0.0.
            double widthRatio = jsonObject.optDouble("widthRatio", 1.0);
            double heightRatio = jsonObject.optDouble("heightRatio", 1.0);
            double offsetXRatio = jsonObject.optDouble("offsetXRatio", 0.0);
            double offsetYRatio = jsonObject.optDouble("offsetYRatio", 0.0);

            // Gravity is passed through as a plain string, and "LeftBottom" is used only when the
            // key is absent.
            String gravity = jsonObject.optString("gravity", "LeftBottom");

            // Every behaviour flag defaults to false, so a request that omits them gets no extra
            // buttons, back handling, JS injection or browser fallback.
            boolean openInBrowserOnFail = jsonObject.optBoolean("openInBrowserOnFail", false);
            boolean allowCloseWhenBack = jsonObject.optBoolean("allowCloseWhenBack", false);
            boolean showCloseButton = jsonObject.optBoolean("showCloseButton", false);
            boolean showRefreshButton = jsonObject.optBoolean("showRefreshButton", false);
            boolean showBackButton = jsonObject.optBoolean("showBackButton", false);
            boolean showOpenInExternalBrowserButton = jsonObject.optBoolean("showOpenInExternalBrowserButton", false);
            boolean enableJsInjection = jsonObject.optBoolean("enableJsInjection", false);
            boolean followCutoutSide = jsonObject.optBoolean("followCutoutSide", false);

            WebViewOptions webViewOptions = new WebViewOptions.Builder(url, tag)
                    .widthRatio(widthRatio)
                    .heightRatio(heightRatio)
                    .offsetXRatio(offsetXRatio)
                    .offsetYRatio(offsetYRatio)
                    .gravity(gravity)
                    .openInBrowserOnFail(openInBrowserOnFail)
                    .allowCloseWhenBack(allowCloseWhenBack)
                    .showCloseButton(showCloseButton)
                    .showRefreshButton(showRefreshButton)
                    .showBackButton(showBackButton)
                    .showOpenInExternalBrowserButton(showOpenInExternalBrowserButton)
                    .enableJsInjection(enableJsInjection)
                    .followCutoutSide(followCutoutSide)
                    .build();

            // Any exception thrown while opening is caught and logged below, so it never reaches
            // the caller.
            WebViewManager.getInstance().openWebView(activity, webViewOptions);
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        return "";
    }
}
