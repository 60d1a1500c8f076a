// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics, not served by Maven Central): only the
// members the SDK calls. The default instance reports nothing (breadcrumbs are printed to logcat); an instance
// built on a CrashlyticsCore (the SDK's Crashlytics patch classes) hands custom keys to that core.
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
        core.setCustomKeys(keysAndValues.keysAndValues);
    }
}
