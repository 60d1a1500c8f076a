package com.rendario.galabasesdk.utils.baseInterface;

import android.app.Activity;

/**
 * A share channel: shares what the game's JSON describes and reports through the share events.
 */
public interface IGalaSDKManagerWithShare {
    void sdkShare(Activity activity, String shareParamsJson);
}
