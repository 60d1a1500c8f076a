/*
 * Opens another app or a web page from a JSON request, using "jumpAppName" to pick one of three
 * routes. One route builds a shopping-app link from "jumpAppType" and an id, one opens a plain
 * browser URL, and the generic route treats the name itself as a URI to view. Every route fires an
 * ACTION_VIEW intent through the activity and logs launch failures rather than throwing them. Only
 * the generic route reports success, returning "true" when an intent starts; the other routes and
 * any JSON parse error return an empty string.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.utils.appinfo.ApplicationInfoUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import org.json.JSONException;
import org.json.JSONObject;

public class JumpAppFunction implements GalaSdkIFunction {
    /**
     * Package name that decides whether the shopping app's deep link or its mobile web page is
     * opened.
     */
    final String JdPkgName = "com.jingdong.app.mall";
    /**
     * Holds the last "jumpAppType" read by JumpJdApp; it lives on the instance, so it keeps its
     * value between calls.
     */
    String jumpAppType = "";

    @Override
    public Object call(String data, Activity activity) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String jumpAppName = jsonObject.optString("jumpAppName", "");
            String jumpBrowserUrl = jsonObject.optString("jumpBrowserUrl", "");
            // Any name other than the two keywords is parsed as a URI. With a non-empty
            // jumpBrowserUrl, a failed start of that URI is retried with the browser URL;
            // otherwise the result of the single attempt is returned.
            switch (jumpAppName) {
                case "Jd":
                    // Passes the raw request string, which JumpJdApp parses a second time to read
                    // the type and id fields.
                    JumpJdApp(data, activity);
                    return "";
                case "Browser":
                    if (!"".equals(jumpBrowserUrl)) {
                        JumpByBrowser(activity, jumpBrowserUrl);
                    }
                    return "";
                default:
                    if (!"".equals(jumpBrowserUrl)) {
                        return JumpByIntent(activity, jumpAppName, jumpBrowserUrl);
                    } else {
                        return JumpByIntent(activity, jumpAppName);
                    }
            }
        } catch (JSONException e) {
            GalaLogManager.e(e);
        }
        return "";
    }

    private void JumpJdApp(String data, Activity activity) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            // getString throws when "jumpAppType" is missing; the outer catch logs it, and nothing
            // is opened.
            jumpAppType = jsonObject.getString("jumpAppType");
            switch (jumpAppType) {
                case "shop":
                    try {
                        String shopId = jsonObject.optString("shopId", "");
                        // An empty or missing id opens nothing. Otherwise, if the app is installed
                        // it gets a deep link with the id embedded; if not, the mobile web page is
                        // opened. The product branch below follows the same rule.
                        if (!"".equals(shopId)) {
                            if (ApplicationInfoUtil.isAppInstalled(activity, JdPkgName)) {
                                JumpByIntent(activity, "openApp.jdMobile://virtual?params={\"category\":\"jump\",\"des\":\"jshopMain\",\"shopId\":\"" + shopId + "\",\"sourceType\":\"M_sourceFrom\",\"sourceValue\":\"dp\"}");
                            } else {
                                JumpByBrowser(activity, "http://shop.m.jd.com/?shopId=" + shopId);
                            }
                        }
                    } catch (Exception e) {
                        GalaLogManager.e(e);
                    }
                    break;
                case "product":
                    try {
                        String skuId = jsonObject.optString("skuId", "");
                        if (!"".equals(skuId)) {
                            if (ApplicationInfoUtil.isAppInstalled(activity, JdPkgName)) {
                                JumpByIntent(activity, "openApp.jdMobile://virtual?params={\"category\":\"jump\",\"des\":\"productDetail\",\"skuId\":\"" + skuId + "\",\"sourceType\":\"JSHOP_SOURCE_TYPE\",\"sourceValue\":\"JSHOP_SOURCE_VALUE\"}");
                            } else {
                                JumpByBrowser(activity, "https://item.m.jd.com/product/" + skuId + ".html");
                            }
                        }
                    } catch (Exception e) {
                        GalaLogManager.e(e);
                    }
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            GalaLogManager.e(e);
        }
    }

    /**
     * Returns "true" when startActivity does not throw; otherwise it logs and returns "", which
     * the two-URL overload uses as its failure signal. A URI with no handling activity ends up in
     * this catch as an exception.
     */
    private String JumpByIntent(Activity activity, String jumpUrl) {
        try {
            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(jumpUrl)));
            return "true";
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        return "";
    }

    private String JumpByIntent(Activity activity, String jumpUrl, String jumpBrowserUrl) {
        String result = JumpByIntent(activity, jumpUrl);
        if (!result.equals("true")) {
            // The fallback's own result is returned, so the caller sees "" only when both URLs
            // fail to start.
            return JumpByIntent(activity, jumpBrowserUrl);
        }
        return result;
    }

    /**
     * Public and static, so it can be used without an instance; unlike JumpByIntent it reports
     * nothing back and logs failures through a different logger method.
     */
    public static void JumpByBrowser(Activity activity, String url) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            GalaLogManager.logE(e);
        }
    }
}
