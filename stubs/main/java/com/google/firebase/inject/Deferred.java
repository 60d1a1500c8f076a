// Stand-in for Firebase's Deferred (firebase-components): a component that may become available later.

package com.google.firebase.inject;

public interface Deferred<T> {
    void whenAvailable(DeferredHandler<T> handler);

    interface DeferredHandler<T> {
        void handle(T provider);
    }
}
