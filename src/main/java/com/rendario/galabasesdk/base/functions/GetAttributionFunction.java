/*
 * Returns attribution data from one of two sources chosen by name, "GravityEngine" or "Adjust",
 * each only when its SDK switch is on in GalaBaseSdkConfig. The result is a string that stays "{}"
 * for an unknown name, a disabled switch or a thrown exception, and it is logged before being
 * returned.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;

import com.rendario.galabasesdk.adjust.GalaAdjustManager;
import com.rendario.galabasesdk.base.GalaBaseSdkConfig;
import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.gravityengine.GalaGravityEngineManager;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

public class GetAttributionFunction implements GalaSdkIFunction {
    @Override
    public Object call(String s, Activity activity) {
        String result = "{}";
        try {
            // A switch on a null String throws NullPointerException; the catch below logs it and
            // the result stays "{}".
            switch (s) {
                case "GravityEngine":
                    if (GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_gravity_engine_switch.name())) {
                        result = GalaGravityEngineManager.getAttribution();
                    }
                    break;
                case "Adjust":
                    if (GalaBaseSdkConfig.getInstance().getSdkSwitch(activity,
                            GalaBaseSdkConfig.sdkConfigNames.gala_base_adjust_switch.name())) {
                        result = GalaAdjustManager.getAttribution();
                    }
                    break;
            }
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        GalaLogManager.d("GetAttributionData", result);
        return result;
    }
}
