package com.rendario.galabasesdk.utils.baseInterface;

import android.app.Activity;

/**
 * A pay channel: pays with the game's pay JSON; the result reaches the game as gala_base_sdk_pay_* events.
 */
public interface IGalaSDKManagerWithPay {
    void sdkPay(Activity activity, String payInfo);
}
