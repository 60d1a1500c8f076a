/*
 * Passes the game's icon number to IconChangeManager to store the icon setting, returning an empty
 * string.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;

import androidx.annotation.Keep;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.utils.appinfo.IconChangeManager;

@Keep
public class ChangeIconFunction implements GalaSdkIFunction {

    /**
     * 设置图标
     * @param number 图标标识号
     * @return 无
     */
    @Override
    public Object call(String number, Activity activity) {
        // The string must be a decimal integer: null or non-numeric text makes Integer.parseInt
        // throw NumberFormatException, which is not caught here.
        IconChangeManager.saveIconConfig(activity, Integer.parseInt( number ));
        return "";
    }
}
