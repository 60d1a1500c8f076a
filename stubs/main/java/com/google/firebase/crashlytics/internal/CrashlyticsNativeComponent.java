// Stand-in for Firebase's CrashlyticsNativeComponent (firebase-crashlytics): the type only.

package com.google.firebase.crashlytics.internal;

public interface CrashlyticsNativeComponent {
}
