// Stand-in for Firebase Remote Config's value (firebase-config, remote configuration service): the value type.

package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {
    String asString();

    boolean asBoolean() throws IllegalArgumentException;

    long asLong() throws IllegalArgumentException;
}
