/*
 * Fans one login result out to as many as four listeners set as properties. Every non-null
 * listener is notified for the same event, so a receiver with several set fires several callbacks.
 */
package vng.com.sdk.internal.core.broadcastReceiver

import android.content.Context

import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.core.interfaces.BindAccountListener
import vng.com.sdk.core.interfaces.LoginListener
import vng.com.sdk.core.interfaces.ManageAccountListener
import vng.com.sdk.core.interfaces.SwitchAccountListener
import vng.com.sdk.internal.core.data.models.LoginMode
import vng.com.sdk.internal.core.data.models.QuickLoginMode

/**
 * Login Screen Listener:
 * Receive result when login.
 */

internal class LoginResultReceiver(key: String) :
    KeyedBroadcastReceiver<PageEvent<UserInfo>>(key) {
    var loginListener: LoginListener? = null
    var manageAccountListener: ManageAccountListener? = null
    var bindAccountListener: BindAccountListener? = null
    var switchAccountListener: SwitchAccountListener? = null

    override fun deliver(context: Context, data: PageEvent<UserInfo>) {
        val message = data.message
        val user = data.value

        when {
            // Success depends only on a non-null user; a message arriving with a user is ignored.
            user != null -> {
                loginListener?.onSuccess(user)

                manageAccountListener?.apply {
                    // The callback is chosen from the "login_mode" extra: a QuickLogin with
                    // SwitchAccount or BindAccount gives the matching success, while a missing
                    // extra, another LoginMode type or another quick-login mode calls onClose even
                    // though login succeeded.
                    when ((data.extras?.get("login_mode") as? LoginMode.QuickLogin)?.quickLoginMode) {
                        QuickLoginMode.SwitchAccount -> this.onSwitchAccountSuccess(user)
                        QuickLoginMode.BindAccount -> this.onBoundAccountSuccess(user)
                        else -> this.onClose()
                    }
                }

                // Unlike manageAccountListener, these two get success without any login_mode
                // check.
                bindAccountListener?.onBoundAccountSuccess(user)
                switchAccountListener?.onSwitchAccountSuccess(user)
            }
            else -> {
                // The Error is built from message, which may be null here; every failure also
                // closes the three account listeners.
                loginListener?.onFail(Error(message))

                manageAccountListener?.onClose()
                bindAccountListener?.onClose()
                switchAccountListener?.onClose()
            }
        }
    }
}
