// Stand-in for Firebase's FirebaseInstallationsApi (firebase-installations): the type only.

package com.google.firebase.installations;

public interface FirebaseInstallationsApi {
}
