/*
 * Turns a create-guest reply into the next login step. A code goes to exchangeToken; otherwise a
 * redirect address opens as a PlayNow web login; otherwise a fixed login_failed error is sent.
 * Service errors pass through unchanged.
 */
package vn.com.quadeno.gg.ggsigninsdk.social

import vn.com.quadeno.gg.ggsigninsdk.api.model.CreateGuestDataResponse
import vn.com.quadeno.gg.ggsigninsdk.listener.CreateGuestAccountListener
import vn.com.quadeno.gg.ggsigninsdk.login.LoginInfo

class AuthConnectServiceCreateGuestListener(
        private val exchangeToken: (code: String) -> Unit,
        private val openWeb: (authUrl: LoginInfo) -> Unit,
        private val onErrorCallback: ((String, String) -> Unit)
) : CreateGuestAccountListener {
    override fun onError(errorCode: String, message: String) {
        onErrorCallback(errorCode, message)
    }

    override fun onSuccess(data: CreateGuestDataResponse?) {
        // A null data object fails both checks and lands in the error branch.
        if (data?.code.isNullOrEmpty().not()) {
            exchangeToken(data?.code!!)
        } else if (data?.redirectUri.isNullOrEmpty().not()) {
            openWeb(LoginInfo.PlayNow(data?.redirectUri!!))
        } else {
            onErrorCallback("login_failed", "Login Failed")
        }
    }
}
