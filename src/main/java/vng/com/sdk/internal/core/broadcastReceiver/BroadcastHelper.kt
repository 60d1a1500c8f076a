/*
 * Delivers page events inside the app: the receivers registered under an action get each event sent
 * under it, on the main thread, after the sender's current work.
 */
package vng.com.sdk.internal.core.broadcastReceiver

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

class BroadcastHelper private constructor(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())

    fun register(receiver: KeyedBroadcastReceiver<*>) {
        receivers.add(receiver)
    }

    fun unregister(receiver: KeyedBroadcastReceiver<*>) {
        receivers.remove(receiver)
    }

    fun sendEvent(event: PageEvent<Any?>, action: String) {
        handler.post {
            receivers.filter { it.key == action }.forEach { receiver ->
                if (!receiver.isRepeating) receivers.remove(receiver)
                @Suppress("UNCHECKED_CAST")
                (receiver as KeyedBroadcastReceiver<PageEvent<Any?>>).deliver(context, event)
            }
        }
    }

    companion object {
        private val receivers = CopyOnWriteArrayList<KeyedBroadcastReceiver<*>>()

        @JvmStatic
        fun instance(context: Context): BroadcastHelper = BroadcastHelper(context.applicationContext ?: context)
    }
}
