// Stand-in for Firebase Crashlytics' DevelopmentPlatformProvider (Firebase Crashlytics, crash reporting service): the type and its constructor.

package com.google.firebase.crashlytics.internal;

import android.content.Context;

public class DevelopmentPlatformProvider {
    public DevelopmentPlatformProvider(Context context) {
    }
}
