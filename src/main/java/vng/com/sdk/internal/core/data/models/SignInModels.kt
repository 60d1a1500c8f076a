/*
 * What the sign-in platform keeps of a sign-in: the tokens the sign-in service issued, and the
 * mode the login screens were opened in.
 */
package vng.com.sdk.internal.core.data.models

import java.io.Serializable

/** The sign-in service's tokens for the user; the refresh token renews the session on a later start. */
data class GGIDAuthInfo(
    val accessToken: String = "",
    val tokenType: String = "",
    val refreshToken: String = "",
    val socialId: String = "",
    val socialAccessToken: String = "",
    var signInMethod: String = "",
) : Serializable

enum class QuickLoginMode { SwitchAccount, BindAccount }

/** How the login screens were opened; it travels with the login result as an extra. */
sealed class LoginMode : Serializable {
    data class QuickLogin(val mode: QuickLoginMode) : LoginMode() {
        val quickLoginMode: QuickLoginMode get() = mode
    }
}
