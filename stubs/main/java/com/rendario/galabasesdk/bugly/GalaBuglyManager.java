// Stand-in for the Bugly module (Tencent Bugly crash reporting), an optional module this build does not carry.
// It logs each call; no crash report or breadcrumb is sent anywhere.
package com.rendario.galabasesdk.bugly;

import android.app.Application;

import standin.Unavailable;

public class GalaBuglyManager {
    public static void init(Application application) {
        Unavailable.log("GalaBuglyManager", "init");
    }

    public static void updateUserInfo(String roleId) {
        Unavailable.log("GalaBuglyManager", "updateUserInfo");
    }

    public static void addBreadcrumb(String message) {
    }
}
