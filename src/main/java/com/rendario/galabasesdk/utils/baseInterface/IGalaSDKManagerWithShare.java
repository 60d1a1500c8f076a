package com.rendario.galabasesdk.utils.baseInterface;

import android.app.Activity;

/**
 * A share channel: shares with the game's share JSON; the result reaches the game as gala_base_sdk_share_* events.
 */
public interface IGalaSDKManagerWithShare {
    void sdkShare(Activity activity, String shareParamsJson);
}
