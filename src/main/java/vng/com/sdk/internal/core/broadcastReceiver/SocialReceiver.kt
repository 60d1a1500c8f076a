/*
 * Turns a page event carrying social user info into a success, failure or cancel callback.
 */
package vng.com.sdk.internal.core.broadcastReceiver

import android.content.Context

import vng.com.sdk.core.data.models.SocialUserInfo
import vng.com.sdk.core.interfaces.SocialListener

/**
 * Social Screen Listener:
 * Receive result when open a social dialog.
 */

internal class SocialReceiver(key: String) :
    KeyedBroadcastReceiver<PageEvent<SocialUserInfo>>(key) {
    var listener: SocialListener<SocialUserInfo>? = null

    override fun deliver(context: Context, data: PageEvent<SocialUserInfo>) {
        val message = data.message
        val social = data.value

        when {
            // A non-null value takes priority, so any message sent with it is ignored; with no
            // value and a null or blank message, onCancel is called.
            social != null -> listener?.onSuccess(social)
            !message.isNullOrBlank() && listener != null -> listener?.onFail(message)
            else -> listener?.onCancel()
        }
    }
}
