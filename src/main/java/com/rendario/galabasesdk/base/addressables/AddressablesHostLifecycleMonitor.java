/*
 * Tracks whether the host app has any started activity and forwards foreground and background
 * transitions to the background controller. The first install call creates a single process-wide
 * instance, registers it with that activity's application and marks the host as foreground.
 * Afterwards, lifecycle callbacks signal a change only when the started set moves between empty
 * and non-empty.
 */
package com.rendario.galabasesdk.base.addressables;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.rendario.addressables.background.AddressablesBackgroundController;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

final class AddressablesHostLifecycleMonitor implements Application.ActivityLifecycleCallbacks {
    private static final Object LOCK = new Object();
    private static AddressablesHostLifecycleMonitor instance;

    private final Application application;
    /**
     * Compares activities by reference rather than equals, and is guarded by LOCK.
     */
    private final Set<Activity> startedActivities =
            Collections.newSetFromMap(new IdentityHashMap<>());

    static void install(Activity activity) throws IOException {
        if (activity == null) {
            throw new IllegalArgumentException("activity == null");
        }
        synchronized (LOCK) {
            if (instance == null) {
                Application application = activity.getApplication();
                instance = new AddressablesHostLifecycleMonitor(application);
                // The calling activity is added directly because the monitor may be registered
                // after that activity's start callback has already fired.
                instance.startedActivities.add(activity);
                application.registerActivityLifecycleCallbacks(instance);
            } else {
                instance.startedActivities.add(activity);
            }
        }
        // Runs on every install call, outside the lock, and unlike the callback path an
        // IOException here propagates to the caller.
        AddressablesBackgroundController.onHostForegroundChanged(activity, true);
    }

    private AddressablesHostLifecycleMonitor(Application application) {
        this.application = application;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        boolean wasBackground;
        synchronized (LOCK) {
            // Only the empty-to-non-empty transition signals foreground.
            wasBackground = startedActivities.isEmpty();
            startedActivities.add(activity);
        }
        if (wasBackground) {
            update(true);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean becameBackground;
        synchronized (LOCK) {
            startedActivities.remove(activity);
            // A stop during a configuration change such as rotation empties the set without
            // signalling background. The recreated activity's start then finds the set empty and
            // signals foreground again.
            becameBackground = startedActivities.isEmpty()
                    && !activity.isChangingConfigurations();
        }
        if (becameBackground) {
            update(false);
        }
    }

    private void update(boolean foreground) {
        // Failures are reported as diagnostic events instead of being thrown into the framework
        // callback.
        try {
            AddressablesBackgroundController.onHostForegroundChanged(application, foreground);
        } catch (IOException | RuntimeException exception) {
            AddressablesAdapterController.reportAdapterFailure(
                    "HOST_LIFECYCLE_SYNC_FAILED", "HostLifecycle", "", exception);
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivityResumed(Activity activity) { }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override public void onActivityDestroyed(Activity activity) { }
}
