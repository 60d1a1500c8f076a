/*
 * Starts a third-party login chosen by the text before the first "{#}" separator in the request,
 * and passes the text after it to the chosen manager's sdkLogin. Most provider names are gated by
 * their config switch; one is gated instead by checking that its manager class can be loaded. A
 * closed gate returns "" without logging in, and only the first provider also dispatches a
 * login-fail event to all listeners. Every normal return is an empty string, so the outcome of the
 * login is not reported through the return value.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;

import com.rendario.galabasesdk.base.GalaBaseSdkConfig;
import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.facebook.GalaFaceBookManager;
import com.rendario.galabasesdk.google.GalaGoogleManager;
import com.rendario.galabasesdk.line.GalaLineManager;
import com.rendario.galabasesdk.qq.GalaQQManager;
import com.rendario.galabasesdk.shanyan.GalaShanYanManager;
import com.rendario.galabasesdk.twitter.GalaTwitterManager;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.baseInterface.IGalaSDKManagerWithLogin;
import com.rendario.galabasesdk.utils.dataProcessing.ClassUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.vkid.GalaVKIDManager;
import com.rendario.galabasesdk.wechat.GalaWeChatManager;

public class LoginFunction implements GalaSdkIFunction {
    /**
     * Reset to null at the start of each call and set only by a matched case, so a manager from an
     * earlier call is never reused.
     */
    private IGalaSDKManagerWithLogin iGalaSDKManager;
    @Override
    public Object call(String data, Activity activity) {
        try {
            // split takes a regex, so the braces are escaped to match the literal "{#}". For
            // example, "Google{#}abc" gives the method "Google" and params "abc", while "Google"
            // alone gives params "". With "a{#}b{#}c", params is "b" and "c" is dropped.
            String[] dataArray = data.split("\\{#\\}");

            String methodName = dataArray[0]; // 获取实际的方法名
            String params = dataArray.length > 1 ? dataArray[1] : ""; // 获取可能存在的参数
            iGalaSDKManager = null;

            switch (methodName) {
                case "ShanYan":
                    if (!GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_shanyan_switch.name())) {
                        // Only this provider notifies listeners of a failure when its switch is
                        // off, and it does so with a null payload.
                        GalaBaseSdkInteractionHelper.dispatchEventToAll("gala_base_sdk_login_fail", null);
                        return "";
                    }
                    iGalaSDKManager = new GalaShanYanManager();
                    break;
                case "WeChat":
                    if (!GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_wechat_switch.name())) {
                        return "";
                    }
                    iGalaSDKManager = new GalaWeChatManager();
                    break;
                case "FaceBook":
                    if (!GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_facebook_switch.name())) {
                        return "";
                    }
                    iGalaSDKManager = new GalaFaceBookManager();
                    break;
                case "Line":
                    // This gate checks that the manager class exists rather than reading a config
                    // switch, so the provider is tried whenever that class can be loaded.
                    if (!ClassUtil.checkIfExistsClass("com.rendario.galabasesdk.line.GalaLineManager")) {
                        return "";
                    }
                    iGalaSDKManager = new GalaLineManager();
                    break;
                case "QQ":
                    if (!GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_qq_switch.name())) {
                        return "";
                    }
                    iGalaSDKManager = new GalaQQManager();
                    break;
                // Both spellings reach the same switch and the same manager.
                case "TWITTER":
                case "Twitter":
                    if (!GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_twitter_switch.name())) {
                        return "";
                    }
                    iGalaSDKManager = new GalaTwitterManager();
                    break;
                case "Google":
                    if (!GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_google_switch.name())) {
                        return "";
                    }
                    iGalaSDKManager = new GalaGoogleManager();
                    break;
                case "VK":
                    if (!GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_VKID_switch.name())) {
                        return "";
                    }
                    iGalaSDKManager = new GalaVKIDManager();
                    break;
            }

            // An unmatched method name leaves the field empty, so no login runs.
            if (iGalaSDKManager == null) {
                return "";
            }
            // The login starts only here, on the manager chosen above; params may be an empty
            // string.
            iGalaSDKManager.sdkLogin(activity, params);
            GalaLogManager.LogE("LoginFunction call: ");
        } catch (NoClassDefFoundError e) {
            GalaLogManager.LogE("NoClassDefFoundError:" + e);
        }
        return "";
    }
}
