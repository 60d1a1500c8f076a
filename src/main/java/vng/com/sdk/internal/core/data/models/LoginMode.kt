/*
 * How a login screen was opened: a plain login, or a quick login that switches or binds the account.
 */
package vng.com.sdk.internal.core.data.models

import java.io.Serializable

enum class QuickLoginMode { SwitchAccount, BindAccount }

sealed class LoginMode : Serializable {
    object Login : LoginMode()

    class QuickLogin(val quickLoginMode: QuickLoginMode) : LoginMode() {
        val mode: QuickLoginMode get() = quickLoginMode
    }
}
