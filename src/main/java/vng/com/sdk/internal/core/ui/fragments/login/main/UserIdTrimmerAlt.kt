/*
 * Proceeds in the same way as UserIdTrimmer: it shortens the user id and proceeds with the user,
 * or proceeds with a string-resource message when there is no user info.
 */
package vng.com.sdk.internal.core.ui.fragments.login.main

import vng.com.sdk.R
import vng.com.sdk.internal.core.data.models.UserConfig
import vng.com.sdk.internal.core.helper.extensions.resolveString

internal class UserIdTrimmerAlt(private val fragment: LoginFlowFragment) {

    suspend operator fun invoke(config: UserConfig) {
        if (config.userInfo != null) {
            // The id is cut at its first hyphen, so an id with no hyphen stays whole.
            config.userInfo!!.userId = config.userInfo!!.userId?.split(Regex("-"))?.get(0)
            fragment.proceedWithUser(config.userInfo)
        } else {
            fragment.proceedWithUser(message = resolveString(R.string.needLoginToUseFeatureMessage))
        }
    }
}
