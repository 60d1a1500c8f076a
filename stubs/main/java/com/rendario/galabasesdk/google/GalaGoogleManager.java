// Stand-in for the Google module (Google sign-in, Play billing, advertising id), an optional module this build does not carry.
// It logs each call and answers "not available" (see standin.Unavailable); it never fakes a success.
package com.rendario.galabasesdk.google;

import android.app.Activity;
import android.content.Intent;

import com.rendario.galabasesdk.utils.baseInterface.IGalaSDKManagerWithLogin;
import com.rendario.galabasesdk.utils.baseInterface.IGalaSDKManagerWithPay;
import standin.Unavailable;

public class GalaGoogleManager implements IGalaSDKManagerWithLogin, IGalaSDKManagerWithPay {
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static void onDestroy() {
    }

    /** No advertising id without the Google services. */
    public static String getGAID() {
        Unavailable.log("GalaGoogleManager", "getGAID");
        return "";
    }

    public void sdkInit(Activity activity) {
        Unavailable.log(getClass().getSimpleName(), "sdkInit");
    }

    @Override
    public void sdkLogin(Activity activity, String params) {
        Unavailable.loginFail(getClass().getSimpleName());
    }

    @Override
    public void sdkPay(Activity activity, String payInfo) {
        Unavailable.payFail(getClass().getSimpleName());
    }
}
