/*
 * Initializes each optional third-party integration whose config switch is on, one after another.
 * Each integration sits in its own try block, so an exception from reading its switch or from its
 * sdkInit is logged and only that integration is skipped; the next one still runs. Between the
 * sixth integration and the last, the custom function listener, if one is registered, receives a
 * preload event carrying the caller's data unchanged. Every normal return yields the string
 * "true", whichever integrations were actually initialised.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;

import com.rendario.galabasesdk.base.GalaBaseSdkConfig;
import com.rendario.galabasesdk.base.GalaBaseSdkManager;
import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.facebook.GalaFaceBookManager;
import com.rendario.galabasesdk.gbsdk.DouyinGBSDKManager;
import com.rendario.galabasesdk.google.GalaGoogleManager;
import com.rendario.galabasesdk.shanyan.GalaShanYanManager;
import com.rendario.galabasesdk.trackingio.GalaTrackingIOManager;
import com.rendario.galabasesdk.twitter.GalaTwitterManager;
import com.rendario.galabasesdk.utils.dataProcessing.FileUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.vkid.GalaVKIDManager;

public class InitSDKFunction implements GalaSdkIFunction {

    @Override
    public Object call(String data, Activity activity) {
        try {
            if (GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_shanyan_switch.name())) {
                new GalaShanYanManager().sdkInit(activity);
            }
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        try {
            if (GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_facebook_switch.name())) {
                new GalaFaceBookManager().sdkInit(activity);
            }
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        try {
            if (GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_google_switch.name())) {
                new GalaGoogleManager().sdkInit(activity);
            }
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        try {
            if (GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_VKID_switch.name())) {
                new GalaVKIDManager().sdkInit(activity);
            }
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        try {
            if (GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_trackingio_switch.name())) {
                // The tracking integration gets the application context instead of the activity,
                // plus two values read from the SDK property file by key; if either read throws,
                // the catch below logs it and this integration is skipped.
                new GalaTrackingIOManager().sdkInit(
                        activity.getApplicationContext(),
                        FileUtil.readSDKPropertyInfo(activity, "gala_base_trackingio_appid"),
                        FileUtil.readSDKPropertyInfo(activity, "gala_base_traceChannel")
                );
            }
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        try {
            if (GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_twitter_switch.name())) {
                new GalaTwitterManager().sdkInit(activity);
            }
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        // Unlike the integration blocks, this hook has no try/catch around it, so anything onEvent
        // throws leaves call before the last integration below runs.
        if (GalaBaseSdkManager.getCustomFunctionListener() != null) {
            GalaBaseSdkManager.getCustomFunctionListener().onEvent("gala_base_call_platform_module_preload", data);
        }
        try {
            if (GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_douyin_gbsdk_switch.name())) {
                // The last integration is a shared singleton rather than a fresh manager, and it
                // is initialised with two empty strings instead of property values.
                DouyinGBSDKManager.getInstance().sdkInit(activity, "", "");
            }
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        return "true";
    }
}
