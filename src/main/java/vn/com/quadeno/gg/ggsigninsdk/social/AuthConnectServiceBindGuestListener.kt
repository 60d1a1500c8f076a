/*
 * Turns a bind-guest reply into the next login step. A code goes to exchangeToken; otherwise a
 * redirect address opens as a PlayNow web login; otherwise a fixed error is sent. Errors from the
 * service pass straight through.
 */
package vn.com.quadeno.gg.ggsigninsdk.social

import vn.com.quadeno.gg.ggsigninsdk.api.model.BindGuestDataResponse
import vn.com.quadeno.gg.ggsigninsdk.listener.BindGuestAccountListener
import vn.com.quadeno.gg.ggsigninsdk.login.LoginInfo

class AuthConnectServiceBindGuestListener(
        private val exchangeToken: (code: String) -> Unit,
        private val openWeb: (authUrl: LoginInfo) -> Unit,
        private val onErrorCallback: ((String, String) -> Unit)
) : BindGuestAccountListener {
    override fun onError(errorCode: String, message: String) {
        onErrorCallback(errorCode, message)
    }

    override fun onSuccess(data: BindGuestDataResponse?) {
        // The code is checked first, so it wins when both the code and the redirect are set.
        if (data?.code.isNullOrEmpty().not()) {
            exchangeToken(data?.code!!)
        } else if (data?.redirectUri.isNullOrEmpty().not()) {
            openWeb(LoginInfo.PlayNow(data?.redirectUri!!))
        } else {
            onErrorCallback("login_failed", "BindGuest Failed")
        }
    }
}
