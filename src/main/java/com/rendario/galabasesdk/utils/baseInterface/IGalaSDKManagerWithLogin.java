package com.rendario.galabasesdk.utils.baseInterface;

import android.app.Activity;

/**
 * A sign-in provider: starts its login; the result reaches the game as gala_base_sdk_login_* events.
 */
public interface IGalaSDKManagerWithLogin {
    void sdkLogin(Activity activity, String params);
}
