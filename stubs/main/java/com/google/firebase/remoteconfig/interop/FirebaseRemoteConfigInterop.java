// Stand-in for Firebase's FirebaseRemoteConfigInterop (firebase-remoteconfig-interop): the type only.

package com.google.firebase.remoteconfig.interop;

public interface FirebaseRemoteConfigInterop {
}
