/*
 * Fans out each activity lifecycle callback it receives to a list of registered observers, so one
 * activity can feed many SDK components. Observers are called in registration order. The exception
 * is key events, which go from the newest observer back and stop at the first one that handles the
 * event. Registration changes made off the main thread are posted to the main looper, and
 * onDestroy empties the list after notifying it.
 */
package com.rendario.galabasesdk.lifecycle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

public class LifecycleManager implements LifecycleObserver {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private final static LifecycleManager instance = new LifecycleManager();

    /**
     * A plain ArrayList read by every dispatch method; the add and remove paths below change it
     * only on the main thread.
     */
    private final List<LifecycleObserver> mObservers = new ArrayList<>();

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private LifecycleManager() {
    }

    public static LifecycleManager getInstance() {
        return instance;
    }

    /**
     * 添加 LifecycleObserver
     */
    public void addLifecycleObserver(LifecycleObserver lifecycleObserver) {
        // Off the main thread the add is posted to the main handler, so the observer misses any
        // callback dispatched before that message runs.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            mObservers.add(lifecycleObserver);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mObservers.add(lifecycleObserver);
                }
            });
        }
    }

    /**
     * 移除 LifecycleObserver
     */
    public void removeLifecycleObserver(LifecycleObserver lifecycleObserver) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            // Removes the first matching entry only, so an observer added twice stays registered
            // once.
            mObservers.remove(lifecycleObserver);
        } else {
            // Deferred like the add path, so an observer removed from another thread can still
            // receive one more callback.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mObservers.remove(lifecycleObserver);
                }
            });
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        for (LifecycleObserver observer : mObservers) {
            observer.attachBaseContext(base);
        }
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        for (LifecycleObserver observer : mObservers) {
            observer.onCreate(activity, savedInstanceState);
        }
    }

    @Override
    public void onStart(Activity activity) {
        for (LifecycleObserver observer : mObservers) {
            observer.onStart(activity);
        }
    }

    @Override
    public void onRestart(Activity activity) {
        for (LifecycleObserver observer : mObservers) {
            observer.onRestart(activity);
        }
    }

    @Override
    public void onResume(Activity activity) {
        for (LifecycleObserver observer : mObservers) {
            observer.onResume(activity);
        }
    }

    @Override
    public void onPause(Activity activity) {
        for (LifecycleObserver observer : mObservers) {
            observer.onPause(activity);
        }
    }

    @Override
    public void onStop(Activity activity) {
        for (LifecycleObserver observer : mObservers) {
            observer.onStop(activity);
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        for (LifecycleObserver observer : mObservers) {
            observer.onDestroy(activity);
        }
        // After onDestroy every observer is unregistered, so each one must be added again for the
        // next activity.
        mObservers.clear();
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        for (LifecycleObserver observer : mObservers) {
            observer.onNewIntent(activity, intent);
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (LifecycleObserver observer : mObservers) {
            observer.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    @Override
    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        for (LifecycleObserver observer : mObservers) {
            observer.onWindowFocusChanged(activity, hasFocus);
        }
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        for (LifecycleObserver observer : mObservers) {
            observer.onConfigurationChanged(activity, newConfig);
        }
    }

    @Override
    public void onMultiWindowModeChanged(Activity activity, boolean isInMultiWindowMode) {
        for (LifecycleObserver observer : mObservers) {
            observer.onMultiWindowModeChanged(activity, isInMultiWindowMode);
        }
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        for (LifecycleObserver observer : mObservers) {
            observer.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean dispatchKeyEvent(Activity activity, KeyEvent event) {
        // Walks from the last added observer to the first, so later observers get the first
        // chance; the first true return consumes the event and the rest are skipped.
        for (int i = mObservers.size() - 1; i >= 0; --i) {
            if (mObservers.get(i).dispatchKeyEvent(activity, event)) {
                return true;
            }
        }
        // False when the list is empty or no observer handled the event.
        return false;
    }
}
