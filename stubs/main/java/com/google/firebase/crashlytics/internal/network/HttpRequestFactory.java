// Stand-in for Firebase Crashlytics' HttpRequestFactory (Firebase Crashlytics, crash reporting service): the type.

package com.google.firebase.crashlytics.internal.network;

public class HttpRequestFactory {
}
