// Stand-in for Firebase Crashlytics' RemoteConfigDeferredProxy (Firebase Crashlytics, crash reporting service): the type and its constructor.

package com.google.firebase.crashlytics.internal;

import com.google.firebase.inject.Deferred;
import com.google.firebase.remoteconfig.interop.FirebaseRemoteConfigInterop;

public class RemoteConfigDeferredProxy {
    RemoteConfigDeferredProxy(Deferred<FirebaseRemoteConfigInterop> remoteConfigInteropDeferred) {
    }
}
