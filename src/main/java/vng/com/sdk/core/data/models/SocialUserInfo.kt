/*
 * What a social sign-in gave: the login type, the social user id and tokens, name and email.
 */
package vng.com.sdk.core.data.models

import vng.com.sdk.internal.core.enums.LoginType

data class SocialUserInfo(
    var loginType: LoginType = LoginType.UNKNOWN,
    var userID: String? = null,
    var userToken: String? = null,
    var tokenForBusiness: String? = null,
    var name: String? = null,
    var email: String? = null,
    var avatarImageURL: String? = null,
)
