// Stand-in for IronSource's mediation SDK entry (com.ironsource.mediationsdk.IronSource), which no served registry has:
// no ad mediation here; init fails with "not available", no placement exists, settings are only logged.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;
import java.util.List;

public class IronSource {
    private static final String TAG = "IronSource";

    public static void init(Activity activity, String appKey, InitializationListener listener) {
        Log.w(TAG, "IronSource SDK not available");
        // Throws instead of reporting through the listener, so callers must catch it.
        throw new IllegalStateException("IronSource SDK not available");
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "IronSource not available; setUserId ignored");
    }

    public static void setDynamicUserId(String userId) {
        Log.i(TAG, "IronSource not available; setDynamicUserId ignored");
    }

    public static void setMetaData(String key, String value) {
        Log.i(TAG, "IronSource not available; meta data " + key + " ignored");
    }

    public static void setMetaData(String key, List<String> values) {
        Log.i(TAG, "IronSource not available; meta data " + key + " ignored");
    }

    /**
     * The listener is dropped, so no callbacks ever arrive.
     */
    public static void setLevelPlayRewardedVideoListener(LevelPlayRewardedVideoListener listener) {
    }

    public static void shouldTrackNetworkState(Context context, boolean track) {
    }

    public static Placement getRewardedVideoPlacementInfo(String placementName) {
        return null;
    }

    public static boolean isRewardedVideoPlacementCapped(String placementName) {
        // Always true, so every placement reads as capped.
        return true;
    }

    public static void showRewardedVideo(String placementName) {
        Log.w(TAG, "IronSource not available; no rewarded video shown");
    }
}
