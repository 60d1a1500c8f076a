/*
 * Calls the listener's onComplete for every delivered event, ignoring the event's value and
 * message; nothing happens while listener is null.
 */
package vng.com.sdk.internal.core.broadcastReceiver

import android.content.Context

import vng.com.sdk.core.interfaces.AppInboxListener

/**
 * App Inbox Screen Listener:
 * Receive complete app inbox.
 */

internal class AppInboxReceiver(key: String) :
    KeyedBroadcastReceiver<PageEvent<*>>(key) {
    var listener: AppInboxListener? = null

    override fun deliver(context: Context, data: PageEvent<*>) {
        listener?.onComplete()
    }
}
