package com.rendario.galabasesdk.utils.notification;

import android.app.PendingIntent;

/**
 * PendingIntent flags: Android 12+ requires each PendingIntent to say whether it is mutable.
 */
public class IntentUtil {
    public static int appendImmutableFlag(int flags) {
        return flags | PendingIntent.FLAG_IMMUTABLE;
    }
}
