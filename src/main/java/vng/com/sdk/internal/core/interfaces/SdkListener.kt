/*
 * Listener of the in-app message socket: messages received and errors.
 */
package vng.com.sdk.internal.core.interfaces

import io.github.centrifugal.centrifuge.ErrorEvent
import vng.com.sdk.internal.core.data.models.InAppMessageModel

interface SdkListener {
    fun onMessageReceived(inAppMessageModel: InAppMessageModel)

    fun onError(event: ErrorEvent)

    /** The socket's name for a received message. */
    fun onInAppMessage(inAppMessageModel: InAppMessageModel) = onMessageReceived(inAppMessageModel)
}
