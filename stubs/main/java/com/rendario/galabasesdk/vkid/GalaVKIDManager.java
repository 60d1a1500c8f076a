// Stand-in for the VK ID module (VK sign-in), an optional module this build does not carry.
// It logs each call and answers "not available" (see standin.Unavailable); it never fakes a success.
package com.rendario.galabasesdk.vkid;

import android.app.Activity;

import com.rendario.galabasesdk.utils.baseInterface.IGalaSDKManagerWithLogin;
import standin.Unavailable;

public class GalaVKIDManager implements IGalaSDKManagerWithLogin {
    public void sdkInit(Activity activity) {
        Unavailable.log(getClass().getSimpleName(), "sdkInit");
    }

    @Override
    public void sdkLogin(Activity activity, String params) {
        Unavailable.loginFail(getClass().getSimpleName());
    }
}
