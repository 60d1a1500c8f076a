// Stand-in for the Sentry module (Sentry crash reporting), an optional module this build does not carry.
// It logs each call; nothing is sent anywhere.
package com.rendario.galabasesdk.sentry;

import android.content.Context;

import standin.Unavailable;

public class GalaSentryManager {
    public static void init(Context context) {
        Unavailable.log("GalaSentryManager", "init");
    }

    public static void updateUserInfo(String roleId, String roleName, String zoneId, String zoneName) {
        Unavailable.log("GalaSentryManager", "updateUserInfo");
    }

    public static void setTag(String key, String value) {
        Unavailable.log("GalaSentryManager", "setTag");
    }
}
