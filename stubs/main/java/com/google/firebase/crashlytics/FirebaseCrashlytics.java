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
