// Stand-in for Firebase Crashlytics' CrashlyticsController (Firebase Crashlytics, crash reporting service): holds the crash handler.

package com.google.firebase.crashlytics.internal.common;

public class CrashlyticsController {
    private Thread.UncaughtExceptionHandler crashHandler;
}
