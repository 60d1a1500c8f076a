/*
 * Routes a pay request to a payment provider manager chosen by "payWayType" and passes that
 * manager the full original JSON. Before routing, the raw request is traced and written to the pay
 * log. Most providers are gated by a per-provider SDK switch from GalaBaseSdkConfig. A disabled
 * switch returns at once, with no further log entry and no trace end. An unknown type leaves the
 * manager null and is logged as unmatched. Parsing errors, missing classes and other exceptions
 * are each logged with their stack trace, and the result is always "".
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;

import com.rendario.galabasesdk.alipay.GalaAlipayManager;
import com.rendario.galabasesdk.base.GalaBaseSdkConfig;
import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.base.util.LogUtil;
import com.rendario.galabasesdk.google.GalaGoogleManager;
import com.rendario.galabasesdk.mycard.GalaMycardManager;
import com.rendario.galabasesdk.paypal.GalaPaypalManager;
import com.rendario.galabasesdk.utils.baseInterface.IGalaSDKManagerWithPay;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.log.TraceLogManager;
import com.rendario.galabasesdk.wechat.GalaWeChatManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PayFunction implements GalaSdkIFunction {
    @Override
    public Object call(String jsonData, Activity activity) {
        TraceLogManager.trace("trace", "PayFunction called, data: " + jsonData);
        LogUtil.commitPayLog("PayFunction: data->" + jsonData);

        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            // optString gives "" for a missing key, which matches no case and takes the unmatched
            // path. Matching is case-sensitive, so "wechat" or "Paypal" also miss.
            String payWayType = jsonObject.optString("payWayType");

            IGalaSDKManagerWithPay iGalaSDKManagerWithPay = null;
            switch (payWayType) {
                case "WeChat":
                    // Each switch-gated case needs its provider switch on; e.g. "Alipay" with
                    // gala_base_alipay_switch off returns "" without creating any manager.
                    if (GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_wechat_switch.name())) {
                        iGalaSDKManagerWithPay = new GalaWeChatManager();
                    } else {
                        return "";
                    }
                    break;
                case "Alipay":
                    if (GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_alipay_switch.name())) {
                        iGalaSDKManagerWithPay = new GalaAlipayManager();
                    } else {
                        return "";
                    }
                    break;
                case "Google":
                    if (GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_google_switch.name())) {
                        iGalaSDKManagerWithPay = new GalaGoogleManager();
                    } else {
                        return "";
                    }
                    break;
                // Web pay is the only provider created without a switch check.
                case "WEBPAY":
                    iGalaSDKManagerWithPay = new GalaWebPayManager();
                    break;
                case "PAYPAL":
                    if (GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_paypal_switch.name())) {
                        iGalaSDKManagerWithPay = new GalaPaypalManager();
                    } else {
                        return "";
                    }
                    break;
                case "MyCard":
                    if (GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_mycard_switch.name())) {
                        iGalaSDKManagerWithPay = new GalaMycardManager();
                    } else {
                        return "";
                    }
                    break;
            }

            // Reached with null only when no case matched, since disabled switches have already
            // returned.
            if (iGalaSDKManagerWithPay == null) {
                LogUtil.commitPayLog("PayFunction: iGalaSDKManager == null, payWayType: " + payWayType);
                TraceLogManager.traceThenEnd("trace", "No IGalaSDKManagerWithPay matches the payWayType: " + payWayType);
            } else {
                // The manager receives the whole request JSON, not just payWayType.
                iGalaSDKManagerWithPay.sdkPay(activity, jsonData);
                TraceLogManager.trace("trace", "IGalaSDKManagerWithPay#sdkPay called");
            }
        } catch (JSONException e) {
            GalaLogManager.e(e);
            LogUtil.commitPayLog("PayFunction-JSONException:" + GalaLogManager.getThrowableStackTrace(e));
        } catch (NoClassDefFoundError e) {
            GalaLogManager.e(e);
            LogUtil.commitPayLog("PayFunction-NoClassDefFoundError:" + GalaLogManager.getThrowableStackTrace(e));
        } catch (Exception e) {
            GalaLogManager.e(e);
            LogUtil.commitPayLog("PayFunction-Exception:" + GalaLogManager.getThrowableStackTrace(e));
        }
        return "";
    }
}
