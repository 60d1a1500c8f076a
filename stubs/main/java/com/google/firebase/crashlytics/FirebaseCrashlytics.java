// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics, not served by Maven Central):
// only the members the SDK calls. It reports nothing; breadcrumbs are printed to logcat.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.d("FirebaseCrashlytics", "not available, breadcrumb not sent: " + message);
// Stand-in for FirebaseCrashlytics (Firebase Crashlytics, crash reporting service): hands custom keys to its core.

package com.google.firebase.crashlytics;

import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;

public class FirebaseCrashlytics {
    private final CrashlyticsCore core;

    private FirebaseCrashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    public void setCustomKeys(CustomKeysAndValues keysAndValues) {
        core.setCustomKeys(keysAndValues.keysAndValues);
    }
}
