// Stand-in for Firebase Crashlytics (crash reporting service; com.google.firebase:firebase-crashlytics is not
// served by Maven Central): only the members the SDK calls. The shared instance reports nothing: breadcrumbs and
// user ids go to logcat. An instance made on a core (the patch classes' path) hands custom keys to that core.
package com.google.firebase.crashlytics;

import android.util.Log;

import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics(null);
    private final CrashlyticsCore core;

    private FirebaseCrashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.d("FirebaseCrashlytics", "not available, breadcrumb not sent: " + message);
    }

    public void setUserId(String userId) {
        Log.d("FirebaseCrashlytics", "not available, user id not sent: " + userId);
    }

    public void setCustomKeys(CustomKeysAndValues keysAndValues) {
        if (core != null) {
            core.setCustomKeys(keysAndValues.keysAndValues);
        } else {
            Log.d("FirebaseCrashlytics", "not available, custom keys not sent");
        }
    }
}
