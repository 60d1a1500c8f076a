// Stand-in for Firebase's SessionSubscriber (firebase-sessions): the type only.

package com.google.firebase.sessions.api;

public interface SessionSubscriber {
}
