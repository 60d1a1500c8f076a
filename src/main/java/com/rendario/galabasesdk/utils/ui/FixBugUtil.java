package com.rendario.galabasesdk.utils.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.lang.reflect.Field;

/**
 * Workarounds for platform bugs.
 */
public class FixBugUtil {

    /**
     * Android 8.0 throws "Only fullscreen opaque activities can request orientation" when a
     * translucent activity has a fixed orientation. Called before super.onCreate, this clears the
     * requested orientation on that version only.
     */
    public static void hookOrientation(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            return;
        }
        try {
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ActivityInfo activityInfo = (ActivityInfo) field.get(activity);
            if (activityInfo != null) {
                activityInfo.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            }
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
    }
}
