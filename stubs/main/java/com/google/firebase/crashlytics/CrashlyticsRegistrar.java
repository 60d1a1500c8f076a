// Stand-in for Firebase Crashlytics' registrar (Firebase Crashlytics, crash reporting service): its presence marks the library as on the class path.

package com.google.firebase.crashlytics;

public class CrashlyticsRegistrar {
}
