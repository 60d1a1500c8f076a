// Stand-in for FirebaseSessionsDependencies (firebase-sessions): takes a subscriber; no sessions are reported here.

package com.google.firebase.sessions.api;

import android.util.Log;

public final class FirebaseSessionsDependencies {
    public static void register(SessionSubscriber subscriber) {
        Log.i("FirebaseSessions", "register " + subscriber.getClass().getSimpleName() + ": sessions are not available");
    }
}
