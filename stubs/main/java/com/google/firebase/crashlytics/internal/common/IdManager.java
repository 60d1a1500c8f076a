// Stand-in for Firebase Crashlytics' IdManager (Firebase Crashlytics, crash reporting service): no installer is known.

package com.google.firebase.crashlytics.internal.common;

import android.content.Context;

import com.google.firebase.installations.FirebaseInstallationsApi;

public class IdManager {
    public IdManager(Context context, String packageName, FirebaseInstallationsApi installationsApi,
            DataCollectionArbiter dataCollectionArbiter) {
    }

    public String getInstallerPackageName() {
        return null;
    }
}
