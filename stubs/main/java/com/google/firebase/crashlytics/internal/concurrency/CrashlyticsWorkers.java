// Stand-in for Firebase Crashlytics' CrashlyticsWorkers (Firebase Crashlytics, crash reporting service): the two executors.

package com.google.firebase.crashlytics.internal.concurrency;

import java.util.concurrent.ExecutorService;

public class CrashlyticsWorkers {
    public final ExecutorService common;
    public final ExecutorService diskWrite;

    public CrashlyticsWorkers(ExecutorService backgroundExecutorService, ExecutorService blockingExecutorService) {
        this.common = backgroundExecutorService;
        this.diskWrite = blockingExecutorService;
    }
}
