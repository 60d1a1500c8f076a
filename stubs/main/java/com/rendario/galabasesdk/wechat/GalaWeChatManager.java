// Stand-in for the WeChat module (WeChat OpenSDK: sign-in, pay and share), an optional module this build does not carry.
// It logs each call and answers "not available" (see standin.Unavailable); it never fakes a success.
package com.rendario.galabasesdk.wechat;

import android.app.Activity;

import com.rendario.galabasesdk.utils.baseInterface.IGalaSDKManagerWithLogin;
import com.rendario.galabasesdk.utils.baseInterface.IGalaSDKManagerWithPay;
import com.rendario.galabasesdk.utils.baseInterface.IGalaSDKManagerWithShare;
import standin.Unavailable;

public class GalaWeChatManager implements IGalaSDKManagerWithLogin, IGalaSDKManagerWithPay, IGalaSDKManagerWithShare {
    @Override
    public void sdkLogin(Activity activity, String params) {
        Unavailable.loginFail(getClass().getSimpleName());
    }

    @Override
    public void sdkPay(Activity activity, String payInfo) {
        Unavailable.payFail(getClass().getSimpleName());
    }

    @Override
    public void sdkShare(Activity activity, String shareParamsJson) {
        Unavailable.shareFail(getClass().getSimpleName());
    }
}
