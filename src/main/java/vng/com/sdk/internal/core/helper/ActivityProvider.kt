/*
 * Keeps the activity in front, from the application's activity lifecycle callbacks.
 */
package vng.com.sdk.internal.core.helper

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

class ActivityProvider : Application.ActivityLifecycleCallbacks {
    /**
     * A weak reference, so holding the activity here does not keep a finished activity in memory;
     * currentActivity reads null once it is collected.
     */
    private var current: WeakReference<Activity>? = null

    val currentActivity: Activity? get() = current?.get()

    /**
     * Both created and resumed set the reference, so the activity most recently created or resumed
     * wins.
     */
    override fun onActivityResumed(activity: Activity) {
        current = WeakReference(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        current = WeakReference(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        // The reference is cleared only when the destroyed activity is the one held, so destroying
        // a background activity leaves the front one in place.
        if (current?.get() === activity) current = null
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
