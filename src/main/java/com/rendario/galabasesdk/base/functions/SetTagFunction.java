/*
 * Sets a key/value tag through GalaSentryManager when that class is present. Both "key" and
 * "value" are required, and a missing one throws and yields "false". When the class is absent
 * nothing is set, but the result is still "true".
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.sentry.GalaSentryManager;
import com.rendario.galabasesdk.utils.dataProcessing.ClassUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import org.json.JSONObject;

public class SetTagFunction implements GalaSdkIFunction {
    @Override
    public Object call(String jsonData, Activity activity) {

        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            String key = jsonObject.getString("key");
            String value = jsonObject.getString("value");
            if(ClassUtil.checkIfExistsClass("com.rendario.galabasesdk.sentry.GalaSentryManager")){
                GalaSentryManager.setTag(key, value);
            }
            return "true";
        } catch (Exception e){
            GalaLogManager.e(e);
        }
        return "false";
    }
}
