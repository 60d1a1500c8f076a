// Stand-in for Firebase's ComponentRuntime (firebase-components): an app's components: the app itself and
// the three qualified executors. Other components are not available: get gives null and a Deferred never provides.

package com.google.firebase.components;

import com.google.firebase.FirebaseApp;
import com.google.firebase.annotations.concurrent.Background;
import com.google.firebase.annotations.concurrent.Blocking;
import com.google.firebase.annotations.concurrent.Lightweight;
import com.google.firebase.inject.Deferred;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ComponentRuntime {
    private final FirebaseApp app;
    private final Map<Qualified<?>, Object> qualified = new HashMap<>();

    public ComponentRuntime(FirebaseApp app) {
        this.app = app;
        qualified.put(Qualified.qualified(Background.class, ExecutorService.class), Executors.newSingleThreadExecutor());
        qualified.put(Qualified.qualified(Blocking.class, ExecutorService.class), Executors.newSingleThreadExecutor());
        qualified.put(Qualified.qualified(Lightweight.class, ExecutorService.class), Executors.newSingleThreadExecutor());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Class<T> type) {
        return type.isInstance(app) ? (T) app : null;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Qualified<T> type) {
        return (T) qualified.get(type);
    }

    public <T> Deferred<T> getDeferred(Class<T> type) {
        return handler -> { };
    }
}
