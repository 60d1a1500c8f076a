// Stand-in for Firebase Crashlytics' ANR helper (Firebase Crashlytics, crash reporting service): no ANR records are read here; the given
// continuation runs at once.

package com.google.firebase.crashlytics.internal.metadata;

import android.content.Context;

import com.google.firebase.crashlytics.internal.persistence.FileStore;

public final class AnrUtils {
    public static void a(Context context, FileStore fileStore, Object crashController, Runnable then) {
        then.run();
    }
}
