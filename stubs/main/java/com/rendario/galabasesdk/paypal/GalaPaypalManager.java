// Stand-in for the PayPal module (billing), an optional module this build does not carry.
// It logs each call and answers "not available" (see standin.Unavailable); it never fakes a success.
package com.rendario.galabasesdk.paypal;

import android.app.Activity;
import android.app.Application;

import com.rendario.galabasesdk.utils.baseInterface.IGalaSDKManagerWithPay;
import standin.Unavailable;

public class GalaPaypalManager implements IGalaSDKManagerWithPay {
    public static void init(Application application) {
        Unavailable.log("GalaPaypalManager", "init");
    }

    @Override
    public void sdkPay(Activity activity, String payInfo) {
        Unavailable.payFail(getClass().getSimpleName());
    }
}
