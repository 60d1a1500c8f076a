/*
 * Stores push data passed in from the game and schedules a push through PushNotification, asking
 * once for the notification permission on Android 13 and later. Devices whose brand is "samsung"
 * return at once, so neither the permission request nor the storage happens there.
 */
package com.rendario.galabasesdk.base.functions;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.permission.GalaPermissionRequestCoordinator;
import com.rendario.galabasesdk.utils.dataProcessing.SharedPreferenceManager;
import com.rendario.galabasesdk.utils.notification.PushNotification;

public class UpdateNotificationFunction implements GalaSdkIFunction {
    private static final String KEY_NOTIFICATION_PERMISSION_REQUESTED = "notification_permission_requested";
    /**
     * Static, so it is shared by every instance for the life of the process; it starts true and is
     * matched to the stored flag on the first call.
     */
    private static boolean isFirst = true;
    @Override
    public Object call(String data, Activity activity) {
        if ("samsung".equals(Build.BRAND)) {
            return "";
        }

        if (isFirst) {
            // Once the preference says the permission was requested, isFirst becomes false and
            // this read is skipped for the rest of the process.
            isFirst = !SharedPreferenceManager.getBoolean(KEY_NOTIFICATION_PERMISSION_REQUESTED, false, activity);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (isFirst && ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                GalaPermissionRequestCoordinator.getInstance().requestPermissions(activity,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        null);
                // The flag is set in memory and in preferences before the user answers, so the
                // request is made at most once while the stored flag remains, whatever the user
                // chooses.
                isFirst = false;
                SharedPreferenceManager.putBoolean(KEY_NOTIFICATION_PERMISSION_REQUESTED, true, activity);
            }
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String TODAY_PUSH = "com.rendario.galabasesdk.utils.notification.pushData";
        // commit() writes synchronously, so the value is saved before setTodayPush runs.
        preferences.edit().putString(TODAY_PUSH, data).commit();
        PushNotification.setTodayPush(activity, "com.rendario.galabasesdk.utils.notification.pushservice");
        return "";
    }
}
