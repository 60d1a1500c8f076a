// Stand-in for the QQ module (Tencent QQ Open SDK: sign-in and share), an optional module this build does not carry.
// It logs each call and answers "not available" (see standin.Unavailable); it never fakes a success.
package com.rendario.galabasesdk.qq;

import android.app.Activity;
import android.content.Intent;

import com.rendario.galabasesdk.utils.baseInterface.IGalaSDKManagerWithLogin;
import com.rendario.galabasesdk.utils.baseInterface.IGalaSDKManagerWithShare;
import standin.Unavailable;

public class GalaQQManager implements IGalaSDKManagerWithLogin, IGalaSDKManagerWithShare {
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void sdkLogin(Activity activity, String params) {
        Unavailable.loginFail(getClass().getSimpleName());
    }

    @Override
    public void sdkShare(Activity activity, String shareParamsJson) {
        Unavailable.shareFail(getClass().getSimpleName());
    }
}
