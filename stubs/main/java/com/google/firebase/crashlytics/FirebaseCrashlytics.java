// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics, not served by Maven Central; crash
// reporting service): only the members the SDK calls. It reports nothing; breadcrumbs are printed to logcat. The
// Crashlytics patch classes build their own instance on a core through the constructor; custom keys go to that core.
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

    public void setCustomKeys(CustomKeysAndValues keysAndValues) {
        if (core != null) {
            core.setCustomKeys(keysAndValues.keysAndValues);
        }
    }
}
