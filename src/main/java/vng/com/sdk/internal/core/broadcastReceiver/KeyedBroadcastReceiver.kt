/*
 * A receiver of the page events sent under one key (the action). It stays registered with
 * [BroadcastHelper] until unregistered; one that is not repeating is dropped after its first event.
 */
package vng.com.sdk.internal.core.broadcastReceiver

import android.content.Context

abstract class KeyedBroadcastReceiver<T>(val key: String) {
    open val isRepeating: Boolean = true

    abstract fun deliver(context: Context, data: T)
}
