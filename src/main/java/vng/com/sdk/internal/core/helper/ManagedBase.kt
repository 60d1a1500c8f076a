/*
 * Base of objects that end with a lifecycle: [observer] calls [onDestroy] when the observed
 * lifecycle is destroyed.
 */
package vng.com.sdk.internal.core.helper

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

open class ManagedBase {
    val observer: LifecycleObserver = object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
            this@ManagedBase.onDestroy()
        }
    }

    open fun onDestroy() {}
}
