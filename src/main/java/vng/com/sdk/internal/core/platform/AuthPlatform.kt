/*
 * The sign-in platform the SDK creates and refreshes users through (GgAuthPlatform), the
 * analytics payloads it forwards, and the sign-in SDK flow each login type takes.
 */
package vng.com.sdk.internal.core.platform

import vn.com.quadeno.gg.ggsigninsdk.AuthConfiguration
import vn.com.quadeno.gg.ggsigninsdk.AuthMethod
import vn.com.quadeno.gg.ggsigninsdk.GGAuthConfiguration
import vn.com.quadeno.gg.ggsigninsdk.GuestAuthConfiguration
import vn.com.quadeno.gg.ggsigninsdk.ProviderAuthConfiguration
import vn.com.quadeno.gg.ggsigninsdk.social.AuthProvider
import vn.com.quadeno.gg.ggsigninsdk.social.SocialAuthProvider
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.internal.core.data.models.ItemData
import vng.com.sdk.internal.core.domain.requests.ICreateUserRequest
import vng.com.sdk.internal.core.domain.requests.UpdateUserRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.enums.LoginType

interface AuthPlatform {
    suspend fun createUser(request: ICreateUserRequest): Resource<UserInfo>
    suspend fun updateUser(request: UpdateUserRequest): Resource<UserInfo>
    /** True when the user's session has to be refreshed. */
    suspend fun needsSessionRefresh(userInfo: UserInfo): Boolean
    fun setLoginChannels(loginChannels: List<ItemData>?) {}
    fun setLanguage(locale: String) {}
    fun startSession(metadata: HashMap<String, String>) {}
    fun logEvent(eventName: String, params: HashMap<String, Any>?) {}
    fun logout() {}
    fun setChannelId(channelId: String?) {}
    fun setGlobalPayLoad(payload: HashMap<String, Any>) {}

    /** The SDK's own events go to the platform's analytics. */
    fun setGgAnalyticsPayLoad(eventName: String?, params: HashMap<String, Any?>?) {
        if (eventName == null) return
        val values = HashMap<String, Any>()
        params?.forEach { (key, value) -> if (value != null) values[key] = value }
        logEvent(eventName, values)
    }
}


/**
 * How the sign-in SDK signs the request's login type in: the device's guest account, a provider's
 * own login (Facebook, Google), or the login pages opened on the type's method; null for a type it
 * cannot sign in.
 */
internal val ICreateUserRequest.authConfiguration: AuthConfiguration?
    get() = when (loginType) {
        LoginType.GUEST -> GuestAuthConfiguration()
        LoginType.FACEBOOK, LoginType.GOOGLE -> ProviderAuthConfiguration()
        else -> loginPageMethod(loginType)?.let { GGAuthConfiguration().apply { setAuthMethod(it) } }
    }

/** The provider whose own login runs, for a provider configuration. */
internal val ICreateUserRequest.authProvider: AuthProvider?
    get() = when (loginType) {
        LoginType.FACEBOOK -> SocialAuthProvider.facebook(listOf("public_profile", "email"))
        LoginType.GOOGLE -> SocialAuthProvider.google(listOf("email"))
        else -> null
    }

private fun loginPageMethod(loginType: LoginType): AuthMethod? = when (loginType) {
    LoginType.GGID -> AuthMethod.GG
    LoginType.EMAIL, LoginType.REGISTER -> AuthMethod.EMAIL
    LoginType.APPLE -> AuthMethod.APPLE
    LoginType.ZINGID -> AuthMethod.ZING
    LoginType.ZINGID_SIGN_UP -> AuthMethod.ZING_SIGN_UP
    LoginType.VGA_PHONE -> AuthMethod.PHONE_NUMBER
    else -> null
}
