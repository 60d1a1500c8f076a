/*
 * Reports whether the current configuration is landscape and passes the screen width and height
 * queries on to AbScreenUtil.
 */
package com.rendario.galabasesdk.utils.deviceInfo;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen size in pixels for the current orientation, and the orientation.
 */
public class DisplayUtils {
    public static boolean isLandscape(Context context) {
        // Only ORIENTATION_LANDSCAPE gives true; portrait and undefined both give false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getScreenWidth(Activity activity) {
        return AbScreenUtil.getScreenWidth(activity);
    }

    public static int getScreenHeight(Activity activity) {
        return AbScreenUtil.getScreenHeight(activity, false);
    }
}
