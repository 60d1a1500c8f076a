// Stand-in for Firebase Crashlytics' native component proxy (Firebase Crashlytics, crash reporting service): no native crash reporting.

package com.google.firebase.crashlytics.internal;

import com.google.firebase.inject.Deferred;

public final class CrashlyticsNativeComponentDeferredProxy implements CrashlyticsNativeComponent {
    public CrashlyticsNativeComponentDeferredProxy(Deferred<CrashlyticsNativeComponent> deferred) {
    }
}
