// Stand-in for the MyCard module (billing), an optional module this build does not carry.
// It logs each call and answers "not available" (see standin.Unavailable); it never fakes a success.
package com.rendario.galabasesdk.mycard;

import android.app.Activity;
import android.content.Intent;

import com.rendario.galabasesdk.utils.baseInterface.IGalaSDKManagerWithPay;
import standin.Unavailable;

public class GalaMycardManager implements IGalaSDKManagerWithPay {
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void sdkPay(Activity activity, String payInfo) {
        Unavailable.payFail(getClass().getSimpleName());
    }
}
