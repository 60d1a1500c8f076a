/*
 * Holds a launch-source string that other code stores through setStartWayInfo and the game reads
 * through call. It lives in a static field, so it is shared by all instances. With an empty
 * argument the stored value is returned unchanged; "clearData" clears it and returns "true", and
 * "getAndClearData" returns the value read before clearing.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;
import android.text.TextUtils;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

public class GetStartWayFunction implements GalaSdkIFunction {
    private static String startWayInfo = "";

    @Override
    public Object call(String s, Activity activity) {
        String result = startWayInfo;
        if (!TextUtils.isEmpty(s)) {
            try {
                switch (s) {
                    case "clearData":
                        clearStartWayInfo();
                        result = "true";
                        break;
                    // result was read before clearing, so a stored "push" comes back as "push" and
                    // the next call returns "".
                    case "getAndClearData":
                        clearStartWayInfo();
                        break;
                }
            } catch (Exception e) {
                GalaLogManager.e(e);
            }
        }
        return result;
    }

    private void clearStartWayInfo() {
        setStartWayInfo("");
    }

    public static void setStartWayInfo(String startWayInfo) {
        GetStartWayFunction.startWayInfo = startWayInfo;
    }
}
