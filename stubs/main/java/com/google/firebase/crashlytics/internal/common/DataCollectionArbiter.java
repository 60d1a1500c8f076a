// Stand-in for Firebase Crashlytics' DataCollectionArbiter (Firebase Crashlytics, crash reporting service): the type and its constructor.

package com.google.firebase.crashlytics.internal.common;

import com.google.firebase.FirebaseApp;

public class DataCollectionArbiter {
    public DataCollectionArbiter(FirebaseApp app) {
    }
}
