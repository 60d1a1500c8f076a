/*
 * Turns a boolean page event into a reward-check result for the listener.
 */
package vng.com.sdk.internal.core.broadcastReceiver

import android.content.Context

import vng.com.sdk.core.interfaces.CheckHasRewardListener

/**
 * Check has reward Screen Listener:
 * Receive result reward when open a tab wallet screen.
 */

internal class CheckHasRewardReceiver(key: String) :
    KeyedBroadcastReceiver<PageEvent<Boolean>>(key) {
    var listener: CheckHasRewardListener? = null

    override fun deliver(context: Context, data: PageEvent<Boolean>) {
        val message = data.message
        // A missing value counts as no reward.
        val hasReward = data.value ?: false

        when {
            // A non-blank message wins over the value: message "timeout" with value true calls
            // onError("timeout"), and a blank message calls onSuccess.
            !message.isNullOrBlank() && listener != null -> listener?.onError(message)
            else -> listener?.onSuccess(hasReward)
        }
    }
}
