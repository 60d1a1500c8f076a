/*
 * Reports the in-app message outcome to the listener as complete or pending.
 */
package vng.com.sdk.internal.core.broadcastReceiver

import android.content.Context

import vng.com.sdk.core.interfaces.InAppMessageListener

/**
 * InApp Message Screen Listener:
 * Receive in-app message result.
 */

internal class InAppMessageReceiver(key: String) :
    KeyedBroadcastReceiver<PageEvent<Boolean>>(key) {
    var listener: InAppMessageListener? = null

    override fun deliver(context: Context, data: PageEvent<Boolean>) {
        // Only an explicit true completes; false and null both go to onPending.
        if (data.value == true) listener?.onComplete()
        else listener?.onPending()
    }
}
