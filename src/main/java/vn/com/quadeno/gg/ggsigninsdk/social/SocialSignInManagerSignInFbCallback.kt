/*
 * Adapts Facebook's login callback to SocialSignInListener, passing each outcome straight through.
 */
package vn.com.quadeno.gg.ggsigninsdk.social

import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult

internal class SocialSignInManagerSignInFbCallback(
    private val listener: SocialSignInListener
) : FacebookCallback<LoginResult> {
    override fun onSuccess(result: LoginResult) {
        val token = result.accessToken
        // Seconds left until the token's expiry, truncated: 3,600,500 ms ahead gives 3600, and a
        // past expiry gives zero or less.
        listener.onSuccess(token.token, (token.expires.time - System.currentTimeMillis()) / 1000)
    }

    override fun onCancel() {
        listener.onCancel()
    }

    override fun onError(error: FacebookException) {
        listener.onError(error.message ?: "")
    }
}
