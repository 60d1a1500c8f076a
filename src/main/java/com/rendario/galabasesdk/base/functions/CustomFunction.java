/*
 * Forwards a named call with a string parameter to the listener registered with
 * GalaBaseSdkManager. The interface method parses functionName and parameter from JSON and returns
 * the listener's answer, while the static overload lets Java code send the same call and ignores
 * the answer.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;

import com.rendario.galabasesdk.base.GalaBaseSdkManager;
import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomFunction implements GalaSdkIFunction {

    @Override
    public Object call(String data, Activity activity) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String functionName = jsonObject.getString("functionName");
            String parameter = jsonObject.getString("parameter");
            if (GalaBaseSdkManager.getCustomFunctionListener() != null) {
               // This is the only path that returns the listener's value; a missing listener or
               // malformed JSON falls through to "".
               return GalaBaseSdkManager.getCustomFunctionListener().onEvent(functionName, parameter);
            } else {
                GalaLogManager.LogE("CustomFunctionListener未初始化");
            }
        } catch (JSONException e) {
            GalaLogManager.e(e);
        }
        return "";
    }

    public static void call(String functionName, String parameter) {
        // Catches every exception, so a listener failure is logged instead of reaching the caller.
        try {
            if (GalaBaseSdkManager.getCustomFunctionListener() != null) {
                GalaBaseSdkManager.getCustomFunctionListener().onEvent(functionName, parameter);
            }
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
    }
}
