// Stand-in for Firebase Crashlytics' SettingsController (Firebase Crashlytics, crash reporting service): the settings service is not available: loading fails.

package com.google.firebase.crashlytics.internal.settings;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.crashlytics.internal.common.DataCollectionArbiter;
import com.google.firebase.crashlytics.internal.common.IdManager;
import com.google.firebase.crashlytics.internal.concurrency.CrashlyticsWorkers;
import com.google.firebase.crashlytics.internal.network.HttpRequestFactory;
import com.google.firebase.crashlytics.internal.persistence.FileStore;

public class SettingsController {
    /**
     * All arguments are ignored here; Firebase builds its settings source from them.
     */
    public static SettingsController create(Context context, String googleAppId, IdManager idManager,
            HttpRequestFactory httpRequestFactory, String versionCode, String versionName, FileStore fileStore,
            DataCollectionArbiter dataCollectionArbiter) {
        return new SettingsController();
    }

    public Task<Void> loadSettingsData(CrashlyticsWorkers workers) {
        return Tasks.forException(new IllegalStateException("Crashlytics settings service is not available"));
    }
}
