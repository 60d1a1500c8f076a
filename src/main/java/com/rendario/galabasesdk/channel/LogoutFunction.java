/*
 * Asks the publisher SDK to log out on the UI thread, ignores the params, and returns "" without
 * sending the game any event.
 */
package com.rendario.galabasesdk.channel;

import android.app.Activity;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;

import vng.com.sdk.PASS;

public class LogoutFunction implements GalaSdkIFunction {

    @Override
    public Object call(String paramsJson, Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                PASS.logout();
            }
        });
        return "";
    }
}
