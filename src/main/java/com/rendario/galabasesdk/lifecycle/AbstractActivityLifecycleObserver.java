/*
 * Lets a lifecycle observer reach its activity without keeping it alive, by holding a weak
 * reference set in onCreate and dropped in onDestroy.
 */
package com.rendario.galabasesdk.lifecycle;

import android.app.Activity;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public abstract class AbstractActivityLifecycleObserver extends AbstractLifecycleObserver {

    private WeakReference<Activity> activityWeakReference;

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        activityWeakReference = new WeakReference<>(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
        if (activityWeakReference != null) {
            activityWeakReference.clear();
            activityWeakReference = null;
        }
    }

    /**
     * Returns null before onCreate, after onDestroy, or once the activity has been garbage
     * collected, so callers must check.
     */
    protected Activity getActivity() {
        if (activityWeakReference == null) {
            return null;
        } else {
            return activityWeakReference.get();
        }
    }
}
