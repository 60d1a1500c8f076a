// Stand-in for Firebase's AnalyticsEventLogger (firebase-crashlytics): the type only.

package com.google.firebase.crashlytics.internal.analytics;

public interface AnalyticsEventLogger {
}
