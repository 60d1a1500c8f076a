// Stand-in for Firebase Crashlytics' CrashlyticsCore (Firebase Crashlytics, crash reporting service): the service is not available: a fatal
// report is written to the Android log with its custom keys, kept in reports(), and not sent.

package com.google.firebase.crashlytics.internal.common;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponent;
import com.google.firebase.crashlytics.internal.RemoteConfigDeferredProxy;
import com.google.firebase.crashlytics.internal.analytics.AnalyticsEventLogger;
import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbSource;
import com.google.firebase.crashlytics.internal.concurrency.CrashlyticsWorkers;
import com.google.firebase.crashlytics.internal.persistence.FileStore;
import com.google.firebase.crashlytics.internal.settings.SettingsController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CrashlyticsCore {
    private static final String TAG = "FirebaseCrashlytics";
    private static final List<String> REPORTS = Collections.synchronizedList(new ArrayList<>());

    private final FirebaseApp app;
    private final CrashlyticsController controller = new CrashlyticsController();
    private final Map<String, String> customKeys = new LinkedHashMap<>();

    /**
     * Every argument but app is ignored here.
     */
    CrashlyticsCore(FirebaseApp app, IdManager idManager, CrashlyticsNativeComponent nativeComponent,
            DataCollectionArbiter dataCollectionArbiter, BreadcrumbSource breadcrumbSource,
            AnalyticsEventLogger analyticsEventLogger, FileStore fileStore,
            CrashlyticsAppQualitySessionsSubscriber sessionsSubscriber,
            RemoteConfigDeferredProxy remoteConfigDeferredProxy, CrashlyticsWorkers crashlyticsWorkers) {
        this.app = app;
    }

    public static String getVersion() {
        return "stand-in";
    }

    /** The reports made in this process, one line each: app name, custom keys, exception. */
    public static List<String> reports() {
        return REPORTS;
    }

    /**
     * Always false here, so a caller sees setup as not having gone ahead; Firebase returns true
     * when setup succeeds.
     */
    public boolean onPreExecute(AppData appData, SettingsController settingsController) {
        return false;
    }

    public Task<Void> doBackgroundInitializationAsync(SettingsController settingsController) {
        return Tasks.forResult(null);
    }

    /**
     * Keys are kept here without Firebase's limits on key count and value length.
     */
    public synchronized void setCustomKeys(Map<String, String> keysAndValues) {
        customKeys.putAll(keysAndValues);
    }

    public synchronized void logFatalException(Throwable throwable) {
        String report = app.getName() + " " + customKeys + " " + throwable;
        REPORTS.add(report);
        Log.w(TAG, "crash report not sent (crash reporting is not available): " + report, throwable);
    }
}
