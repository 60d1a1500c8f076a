/*
 * Hands a message to whoever shows it inside the app (InAppMessageReceiver): a broadcast to this
 * package only ([ACTION]), carrying the message's extras with its display type and delivery status.
 */
package vng.com.sdk.internal.core.notification.push

import android.content.Context
import android.content.Intent
import vng.com.sdk.internal.core.enums.DeliveryStatus
import vng.com.sdk.internal.core.enums.DisplayType

object PushNotifier {
    const val ACTION = "vng.com.sdk.action.IN_APP_MESSAGE"
    const val EXTRA_DISPLAY_TYPE = "display_type"
    const val EXTRA_DELIVERY_STATUS = "delivery_status"

    @JvmStatic
    fun send(context: Context, displayType: DisplayType, extras: Map<String, Any?>, status: DeliveryStatus) {
        val intent = Intent(ACTION).setPackage(context.packageName)
            .putExtra(EXTRA_DISPLAY_TYPE, displayType.name)
            .putExtra(EXTRA_DELIVERY_STATUS, status.name)
        extras.forEach { (key, value) -> if (value != null) intent.putExtra(key, value.toString()) }
        context.sendBroadcast(intent)
    }
}
