/*
 * Exits the app through GalaExitHelper.exitApp with the given activity when the game asks,
 * returning an empty string.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;

import androidx.annotation.Keep;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.utils.Interaction.GalaExitHelper;

@Keep
public class CloseAPPFunction implements GalaSdkIFunction {

    /**
     * 关闭app原生进程
     */
    @Override
    public Object call(String data, Activity activity) {
        GalaExitHelper.exitApp(activity);
        return "";
    }
}
