package vn.com.quadeno.gg.ggsigninsdk

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import vn.com.quadeno.gg.ggsigninsdk.analytics.AnalyticClientInfo
import vn.com.quadeno.gg.ggsigninsdk.analytics.GgAnalyticConfiguration
import vn.com.quadeno.gg.ggsigninsdk.analytics.GgAnalytics
import vn.com.quadeno.gg.ggsigninsdk.api.callService
import vn.com.quadeno.gg.ggsigninsdk.api.model.AuthenticationResult
import vn.com.quadeno.gg.ggsigninsdk.api.model.Profile
import vn.com.quadeno.gg.ggsigninsdk.api.open.listener.GetProfileListener
import vn.com.quadeno.gg.ggsigninsdk.common.GgSDKCoreInfoManager
import vn.com.quadeno.gg.ggsigninsdk.error.GgSdkNotInitializedException
import vn.com.quadeno.gg.ggsigninsdk.internal.GgSignInSDKInfoManager
import vn.com.quadeno.gg.ggsigninsdk.login.LoginInfo
import vn.com.quadeno.gg.ggsigninsdk.login.LoginMethodHandler
import vn.com.quadeno.gg.ggsigninsdk.login.NavigationBuilder
import vn.com.quadeno.gg.ggsigninsdk.login.OpenOAuthLoginListener
import vn.com.quadeno.gg.ggsigninsdk.qos.QosClientInfo
import vn.com.quadeno.gg.ggsigninsdk.qos.QosConfiguration
import vn.com.quadeno.gg.ggsigninsdk.qos.QosLogger
import vn.com.quadeno.gg.ggsigninsdk.social.AuthConnectServiceBindGuestListener
import vn.com.quadeno.gg.ggsigninsdk.social.AuthConnectServiceCreateGuestListener
import vn.com.quadeno.gg.ggsigninsdk.social.AuthProvider
import vn.com.quadeno.gg.ggsigninsdk.social.SocialSignInListener
import vn.com.quadeno.gg.ggsigninsdk.social.SocialSignInManager

/**
 * The sign-in SDK's entry. A sign-in ends in an authorization code (from the guest service, the
 * login pages or a provider's token), which is exchanged for the account's tokens; the callback
 * gets those tokens or an error, exactly once. The profile is read with the tokens afterwards.
 */
object GgSignInSDK {

    const val VERSION = "1.0.0"

    @SuppressLint("StaticFieldLeak")
    private var context: Context? = null

    private fun requireContext(): Context = context ?: throw GgSdkNotInitializedException()

    fun initialize(context: Context) {
        val appContext = context.applicationContext
        this.context = appContext
        NavigationBuilder.packageName = appContext.packageName
        GgSDKCoreInfoManager.init(appContext)
        val versionName = try {
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
        QosLogger.initialize(appContext)
        QosLogger.setClientInfo(QosClientInfo(versionName))
        QosLogger.sessionIdCallback = { GgAnalytics.trackingSessionId }
        GgAnalytics.initialize(appContext)
        GgAnalytics.setClientInfo(AnalyticClientInfo(VERSION, versionName))
    }

    /**
     * Takes effect for the analytics and QoS events only before the first one is logged.
     */
    fun setConfiguration(configuration: GgConfiguration) {
        QosLogger.setConfiguration(QosConfiguration().apply { sandbox = configuration.sandbox })
        GgAnalytics.setConfiguration(GgAnalyticConfiguration().apply { sandbox = configuration.sandbox })
    }

    fun setSupportedSignInMethods(vararg methods: AuthMethod) {
        GgSignInSDKInfoManager.supportedSignInMethods = methods.toList()
    }

    fun setLanguage(language: String) {
        GgSignInSDKInfoManager.language = language
    }

    /**
     * Sign-in on the login pages, opened on the configuration's method.
     */
    fun authenticate(profileKeys: Array<String>, authConfiguration: GGAuthConfiguration, callback: OAuthCompleteListener) {
        openLogin(LoginInfo.Gg(authConfiguration.getAuthMethod()), profileKeys, callback)
    }

    /**
     * Sign-in with a provider's own login; the service turns the provider's token into the
     * account's tokens.
     */
    internal fun authenticate(
        provider: AuthProvider,
        profileKeys: Array<String>,
        authConfiguration: AuthConfiguration,
        callback: OAuthCompleteListener
    ) {
        val handler = provider.createHandler(requireContext())
        handler.signIn(socialListener(callback) { token ->
            callService({ api, app ->
                api.authenticateSocial(app, mapOf(
                    "provider" to handler.authMethod.name,
                    "token" to token,
                    "profile_keys" to profileKeys.toList()
                ))
            }, callback::onError) { result -> complete(result, callback) }
        })
    }

    /**
     * A new guest account for this device.
     */
    fun createGuest(accountProfileKeys: Array<String>, authConfiguration: GuestAuthConfiguration, callback: OAuthCompleteListener) {
        val listener = guestListener(accountProfileKeys, callback)
        callService({ api, app ->
            api.createGuest(app, mapOf("device_id" to deviceId(), "profile_keys" to accountProfileKeys.toList()))
        }, listener::onError, listener::onSuccess)
    }

    /**
     * The guest account this device already has.
     */
    fun authenticateGuestAccount(accountProfileKeys: Array<String>, authConfiguration: GuestAuthConfiguration, callback: OAuthCompleteListener) {
        val listener = guestListener(accountProfileKeys, callback)
        callService({ api, app ->
            api.authenticateGuest(app, mapOf("device_id" to deviceId(), "profile_keys" to accountProfileKeys.toList()))
        }, listener::onError, listener::onSuccess)
    }

    /**
     * Links the signed-in guest account to the configuration's method, or to the provider's
     * account when one is given.
     */
    internal fun bindGuest(
        provider: AuthProvider?,
        profileKeys: Array<String>,
        configuration: GGAuthConfiguration,
        callback: OAuthCompleteListener
    ) {
        val guestToken = GgSignInSDKInfoManager.session?.accessToken
        if (guestToken.isNullOrEmpty()) {
            callback.onError("invalid_session", "No guest account is signed in")
            return
        }
        val bind = { method: AuthMethod, socialToken: String? ->
            val listener = AuthConnectServiceBindGuestListener(
                exchangeToken = { code -> exchangeCode(code, callback) },
                openWeb = { info -> openLogin(info, profileKeys, callback) },
                onErrorCallback = callback::onError
            )
            callService({ api, app ->
                api.bindGuest(app, mapOf(
                    "access_token" to guestToken,
                    "method" to method.name,
                    "social_token" to socialToken,
                    "profile_keys" to profileKeys.toList()
                ))
            }, listener::onError, listener::onSuccess)
        }
        if (provider == null) {
            bind(configuration.getAuthMethod(), null)
        } else {
            val handler = provider.createHandler(requireContext())
            handler.signIn(socialListener(callback) { token -> bind(handler.authMethod, token) })
        }
    }

    fun getProfile(tokenType: String, accessToken: String, listener: GetProfileListener) {
        callService({ api, _ -> api.profile("$tokenType $accessToken") }, listener::onError) { profile: Profile? ->
            if (profile == null) listener.onError("login_failed", "Empty profile") else listener.onSuccess(profile)
        }
    }

    fun logout() {
        requireContext()
        val refreshToken = GgSignInSDKInfoManager.session?.refreshToken
        GgSignInSDKInfoManager.session = null
        SocialSignInManager.signOut()
        if (!refreshToken.isNullOrEmpty()) {
            callService({ api, app -> api.revoke(app, mapOf("token" to refreshToken)) }, { _, _ -> }, { })
        }
    }

    internal fun exchangeCode(code: String, callback: OAuthCompleteListener) {
        callService({ api, app ->
            api.token(app, mapOf("grant_type" to "authorization_code", "code" to code))
        }, callback::onError) { result -> complete(result, callback) }
    }

    internal fun complete(result: AuthenticationResult?, callback: OAuthCompleteListener) {
        if (result == null) {
            callback.onError("login_failed", "Empty token response")
            return
        }
        GgSignInSDKInfoManager.session = result
        callback.onSuccess(result)
    }

    private fun openLogin(loginInfo: LoginInfo, profileKeys: Array<String>, callback: OAuthCompleteListener) {
        GgSignInSDKInfoManager.newState()
        LoginMethodHandler.openLogin(requireContext(), loginInfo, object : OpenOAuthLoginListener {
            override fun onError(errorCode: String, message: String) {
                callback.onError(errorCode, message)
            }

            override fun onSuccess(authorizationCode: String) {
                exchangeCode(authorizationCode, callback)
            }
        })
    }

    private fun guestListener(profileKeys: Array<String>, callback: OAuthCompleteListener) =
        AuthConnectServiceCreateGuestListener(
            exchangeToken = { code -> exchangeCode(code, callback) },
            openWeb = { info -> openLogin(info, profileKeys, callback) },
            onErrorCallback = callback::onError
        )

    private fun socialListener(callback: OAuthCompleteListener, onToken: (String) -> Unit) =
        object : SocialSignInListener {
            override fun onCancel() {
                callback.onError("cancel", "cancel")
            }

            override fun onError(error: String) {
                callback.onError("login_failed", error)
            }

            override fun onSuccess(token: String, expiresIn: Long) {
                onToken(token)
            }
        }

    @SuppressLint("HardwareIds")
    private fun deviceId(): String =
        Settings.Secure.getString(requireContext().contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
