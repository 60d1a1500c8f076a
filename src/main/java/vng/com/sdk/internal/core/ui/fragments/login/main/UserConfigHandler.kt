/*
 * Hands a user config's user info, which may be null, straight to the fragment's proceedWithUser.
 */
package vng.com.sdk.internal.core.ui.fragments.login.main

import vng.com.sdk.internal.core.data.models.UserConfig

internal class UserConfigHandler(private val fragment: LoginFlowFragment) {

    suspend operator fun invoke(config: UserConfig) {
        fragment.proceedWithUser(config.userInfo)
    }
}
