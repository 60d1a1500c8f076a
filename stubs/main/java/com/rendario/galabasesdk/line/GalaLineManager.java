// Stand-in for the LINE module (LINE sign-in), an optional module this build does not carry.
// It logs each call and answers "not available" (see standin.Unavailable); it never fakes a success.
package com.rendario.galabasesdk.line;

import android.app.Activity;
import android.content.Intent;

import com.rendario.galabasesdk.utils.baseInterface.IGalaSDKManagerWithLogin;
import standin.Unavailable;

public class GalaLineManager implements IGalaSDKManagerWithLogin {
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void sdkLogin(Activity activity, String params) {
        Unavailable.loginFail(getClass().getSimpleName());
    }
}
