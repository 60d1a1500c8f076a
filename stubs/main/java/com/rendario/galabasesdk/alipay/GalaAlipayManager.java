// Stand-in for the Alipay module (billing), an optional module this build does not carry.
// It logs each call and answers "not available" (see standin.Unavailable); it never fakes a success.
package com.rendario.galabasesdk.alipay;

import android.app.Activity;

import com.rendario.galabasesdk.utils.baseInterface.IGalaSDKManagerWithPay;
import standin.Unavailable;

public class GalaAlipayManager implements IGalaSDKManagerWithPay {
    @Override
    public void sdkPay(Activity activity, String payInfo) {
        Unavailable.payFail(getClass().getSimpleName());
    }
}
