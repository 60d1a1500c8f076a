/*
 * Puts the sign-in SDK and its analytics behind the AuthPlatform interface. It wraps the SDK's
 * callback APIs in suspend functions and reports each outcome as a Resource. createUser and
 * updateUser go through authenticate or refreshToken. On success, buildUserInfo turns the tokens
 * into a UserInfo, and fetchProfile uses them to load the profile that applyProfile merges in
 * before the coroutine resumes. Any callback error goes through handleError into an AuthException,
 * and authFailure converts it. The loginMode of logFlowRUID is shared state: it picks the bind,
 * create-guest or plain SDK call and controls whether a guest's login type is re-derived from its
 * sign-in method.
 */
package vng.com.sdk.internal.core.platform

import android.content.Context
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import vn.com.quadeno.gg.ggsigninsdk.AuthConfiguration
import vn.com.quadeno.gg.ggsigninsdk.AuthMethod
import vn.com.quadeno.gg.ggsigninsdk.CheckAccessTokenListener
import vn.com.quadeno.gg.ggsigninsdk.GGAuthConfiguration
import vn.com.quadeno.gg.ggsigninsdk.GgConfiguration
import vn.com.quadeno.gg.ggsigninsdk.GgSDKOpenApi
import vn.com.quadeno.gg.ggsigninsdk.GgSignInSDK
import vn.com.quadeno.gg.ggsigninsdk.GuestAuthConfiguration
import vn.com.quadeno.gg.ggsigninsdk.OAuthCompleteListener
import vn.com.quadeno.gg.ggsigninsdk.ProviderAuthConfiguration
import vn.com.quadeno.gg.ggsigninsdk.analytics.GgAnalytics
import vn.com.quadeno.gg.ggsigninsdk.api.model.AccessTokenValidationResult
import vn.com.quadeno.gg.ggsigninsdk.api.model.AuthenticationResult
import vn.com.quadeno.gg.ggsigninsdk.api.model.Profile
import vn.com.quadeno.gg.ggsigninsdk.api.open.listener.GetProfileListener
import vn.com.quadeno.gg.ggsigninsdk.error.GgSdkNotInitializedException
import vn.com.quadeno.gg.ggsigninsdk.social.AuthProvider
import vng.com.sdk.core.data.models.SocialUserInfo
import vng.com.sdk.core.data.models.TrackingType
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.core.enums.Store
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.data.models.GGIDAuthInfo
import vng.com.sdk.internal.core.data.models.ItemData
import vng.com.sdk.internal.core.data.models.LoginMode
import vng.com.sdk.internal.core.data.models.LogFlow
import vng.com.sdk.internal.core.data.models.QuickLoginMode
import vng.com.sdk.internal.core.data.models.ErrorDetail
import vng.com.sdk.internal.core.domain.requests.ICreateUserRequest
import vng.com.sdk.internal.core.domain.requests.UpdateUserRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.resources.Resource.EmptyResource
import vng.com.sdk.internal.core.domain.resources.Resource.ResourceError
import vng.com.sdk.internal.core.domain.resources.Resource.ResourceSuccess
import vng.com.sdk.internal.core.enums.AnalyticsEvent.AnalyticsEventName
import vng.com.sdk.internal.core.enums.ErrorCode
import vng.com.sdk.internal.core.enums.ErrorCodeType
import vng.com.sdk.internal.core.enums.ErrorParam
import vng.com.sdk.internal.core.enums.ErrorParamKey
import vng.com.sdk.internal.core.enums.ErrorType
import vng.com.sdk.internal.core.enums.LoginType
import vng.com.sdk.internal.core.exceptions.ErrorExceptions
import vng.com.sdk.internal.core.helper.extensions.isMissing
import vng.com.sdk.internal.core.helper.extensions.logError
import vng.com.sdk.internal.core.helper.extensions.updateSuspend

/**
 * Singleton scope means the SDK setup in init runs once for each injector graph, not once for each
 * caller.
 */
@Singleton
internal class GgAuthPlatform @Inject constructor(
    context: Context,
    private val logFlowRUID: LogFlow,
) : AuthPlatform {

    /**
     * Profile fields requested by each authenticate, bindGuest, createGuest and
     * authenticateGuestAccount call that authenticate makes.
     */
    private val profileKeys = arrayOf(
        "profile.userid",
        "profile.displayname",
        "profile.avatar",
        "profile.openid",
        "profile.isguest",
        "profile.signinmethod",
    )

    /**
     * Used only in quick-login guest flows to replace GUEST with the sign-in method reported by
     * the SDK; a null parse result leaves the login type unchanged.
     */
    private val parseLoginType: (String?) -> LoginType? = { value ->
        LoginType.LoginTypeParser.parse(value)
    }
    /**
     * One-to-one mapping used only when binding a guest through a provider; a type with no
     * counterpart, such as GUEST, yields null, so setAuthMethod is never called and the new
     * GGAuthConfiguration keeps its own default.
     */
    private val toAuthMethod: (LoginType) -> AuthMethod? = { loginType ->
        when (loginType) {
            LoginType.FACEBOOK -> AuthMethod.FACEBOOK
            LoginType.GOOGLE -> AuthMethod.GOOGLE
            LoginType.APPLE -> AuthMethod.APPLE
            LoginType.ZINGID -> AuthMethod.ZING
            LoginType.GGID -> AuthMethod.GG
            LoginType.EMAIL -> AuthMethod.EMAIL
            LoginType.VGA_PHONE -> AuthMethod.PHONE_NUMBER
            LoginType.ZINGID_SIGN_UP -> AuthMethod.ZING_SIGN_UP
            else -> null
        }
    }

    /**
     * One channel can enable several methods: ZINGID enables both sign-in and sign-up, and GGID
     * enables email and phone rather than AuthMethod.GG. Null, GUEST and ZINGID_SIGN_UP fall to
     * else and add nothing.
     */
    private val toAuthMethods: (LoginType?) -> List<AuthMethod>? = { loginType ->
        when (loginType) {
            LoginType.FACEBOOK -> listOf(AuthMethod.FACEBOOK)
            LoginType.GOOGLE -> listOf(AuthMethod.GOOGLE)
            LoginType.APPLE -> listOf(AuthMethod.APPLE)
            LoginType.ZINGID -> listOf(AuthMethod.ZING, AuthMethod.ZING_SIGN_UP)
            LoginType.GGID -> listOf(AuthMethod.EMAIL, AuthMethod.PHONE_NUMBER)
            LoginType.EMAIL -> listOf(AuthMethod.EMAIL)
            LoginType.VGA_PHONE -> listOf(AuthMethod.PHONE_NUMBER)
            else -> null
        }
    }

    /**
     * The SDK is initialized before its configuration is set, and analytics is initialized last;
     * all of this happens on construction, before any override below can be called.
     */
    init {
        GgSignInSDK.initialize(context)
        GgSignInSDK.setConfiguration(GgConfiguration())
        GgAnalytics.initialize(context)
    }

    /**
     * Failures reported by the SDK callbacks arrive as AuthException and go through authFailure.
     * Any other Exception, such as one thrown for an unsupported configuration, becomes
     * NETWORK_ERROR_CODE tagged with NetworkCodeLoginFailure, so the two sources stay apart.
     */
    override suspend fun createUser(request: ICreateUserRequest): Resource<UserInfo> {
        val socialUserInfo = request.socialUserInfo
        return try {
            val userInfo = authenticate(
                authProvider = request.authProvider,
                authConfiguration = request.authConfiguration,
                loginType = request.loginType,
                socialUserInfo = socialUserInfo,
                networkCode = ErrorParamKey.NetworkCodeQuickLogin,
            )
            ResourceSuccess(1, "", data = userInfo)
        } catch (error: AuthException) {
            authFailure(error)
        } catch (error: Exception) {
            ResourceError(
                errorDetail = ErrorDetail(
                    errorCode = ErrorCode.NETWORK_ERROR_CODE,
                    message = error.message,
                    params = arrayOf(ErrorParam(ErrorParamKey.NetworkCodeLoginFailure)),
                )
            )
        }
    }

    override suspend fun updateUser(request: UpdateUserRequest): Resource<UserInfo> {
        // Only a guest that is not in refreshOnly mode is re-authenticated as a guest. A guest
        // with refreshOnly set, and every non-guest, takes the refresh-token path. For example,
        // loginType GUEST with refreshOnly false goes to authenticate, and GOOGLE with refreshOnly
        // false goes to refreshToken.
        return if (request.userInfo.loginType == LoginType.GUEST && !request.refreshOnly) {
            try {
                // With no provider and a GuestAuthConfiguration, authenticate reaches its guest
                // branch: createGuest in any quick-login mode, otherwise authenticateGuestAccount.
                val userInfo = authenticate(
                    authProvider = null,
                    authConfiguration = GuestAuthConfiguration(),
                    loginType = LoginType.GUEST,
                    socialUserInfo = SocialUserInfo(loginType = LoginType.GUEST),
                    networkCode = ErrorParamKey.NetworkCodeGuestCreate,
                )
                ResourceSuccess(1, "", data = userInfo)
            } catch (error: AuthException) {
                authFailure(error)
            } catch (error: Exception) {
                ResourceError(
                    errorDetail = ErrorDetail(
                        errorCode = ErrorCode.NETWORK_ERROR_CODE,
                        message = error.message,
                        params = arrayOf(ErrorParam(ErrorParamKey.NetworkCodeGuestUpdate)),
                    )
                )
            }
        } else {
            try {
                // Errors reported inside the SDK callbacks carry NetworkCodeUserInfo; any other
                // Exception is tagged NetworkCodeUserUpdate below.
                val userInfo = refreshToken(
                    userInfo = request.userInfo,
                    networkCode = ErrorParamKey.NetworkCodeUserInfo,
                )
                ResourceSuccess(1, "", data = userInfo)
            } catch (error: AuthException) {
                authFailure(error)
            } catch (error: Exception) {
                ResourceError(
                    errorDetail = ErrorDetail(
                        errorCode = ErrorCode.NETWORK_ERROR_CODE,
                        message = error.message,
                        params = arrayOf(ErrorParam(ErrorParamKey.NetworkCodeUserUpdate)),
                    )
                )
            }
        }
    }

    /**
     * A user cancel, matched on errorDetail.code, becomes an EmptyResource carrying only the
     * message; every other code becomes a ResourceError with the full detail.
     */
    private fun authFailure(error: AuthException): Resource<UserInfo> {
        return if (error.errorDetail.code == ErrorCode.USER_CANCEL) {
            EmptyResource(message = error.message)
        } else {
            ResourceError(errorDetail = error.errorDetail)
        }
    }

    /**
     * Suspends until the SDK callback chain resumes the continuation once: through handleError,
     * through the missing-token check in onSuccess, or through fetchProfile. The provider path is
     * taken only when authProvider is non-null and the configuration is a
     * ProviderAuthConfiguration. Every other combination is dispatched on the configuration type
     * alone.
     */
    private suspend fun authenticate(
        authProvider: AuthProvider?,
        authConfiguration: AuthConfiguration?,
        loginType: LoginType,
        socialUserInfo: SocialUserInfo?,
        networkCode: ErrorParamKey,
    ): UserInfo {
        return suspendCoroutine { continuation ->
            val dataManager = SdkCore.ServiceLocator.get().userInfoFlow
            // Clears the shared userInfoFlow value before any SDK call starts. This also happens
            // when the configuration turns out to be unsupported and the block throws.
            dataManager.value = null
            val authenListener = object : OAuthCompleteListener {
                // The failure event is sent with empty properties before the error detail is
                // built.
                override fun onError(errorCode: String, message: String) {
                    SdkCore.ServiceLocator.get().analytics.trackEvent(
                        name = AnalyticsEventName.SDK_AUTH_RECEIVE_FAILURE,
                        properties = HashMap(),
                        TrackingType.VNGGAMESID(),
                    )
                    handleError(
                        errorCode = errorCode,
                        loginType = loginType,
                        networkCode = networkCode,
                        continuation = continuation,
                    )
                }

                // The success event includes user_id only when the SDK returned a non-blank one.
                // It is tracked before the token check, so it is logged even when that check then
                // fails.
                override fun onSuccess(result: AuthenticationResult) {
                    val properties = HashMap<String, Any>()
                    result.userId?.takeIf { it.isNotBlank() }
                        ?.let { properties["user_id"] = it }
                    SdkCore.ServiceLocator.get().analytics.trackEvent(
                        name = AnalyticsEventName.SDK_AUTH_RECEIVE_SUCCESS,
                        properties = properties,
                        TrackingType.VNGGAMESID(),
                    )
                    // Checked on the raw result because buildUserInfo replaces null tokens with
                    // empty strings, which the null check in fetchProfile would not catch.
                    if (result.tokenType == null || result.accessToken == null) return continuation.resumeWithException(missingTokens(networkCode))
                    val userInfo = buildUserInfo(
                        result = result,
                        loginType = loginType,
                        socialUserInfo = socialUserInfo,
                    )
                    fetchProfile(userInfo, networkCode, continuation)
                }
            }

            // Null whenever loginMode is not QuickLogin, so only an explicit BindAccount mode
            // selects bindGuest below.
            val quickLoginMode = (logFlowRUID.loginMode as? LoginMode.QuickLogin)?.mode
            // A provider paired with a GGAuthConfiguration still lands here. In BindAccount mode
            // it reaches bindGuest, possibly with a null provider; otherwise the plain
            // authenticate overload without a provider is used.
            if (authProvider == null || authConfiguration !is ProviderAuthConfiguration) {
                when (authConfiguration) {
                    is GGAuthConfiguration -> {
                        if (quickLoginMode == QuickLoginMode.BindAccount) {
                            GgSignInSDK.bindGuest(
                                provider = authProvider,
                                profileKeys = profileKeys,
                                configuration = authConfiguration,
                                callback = authenListener
                            )
                        } else {
                            GgSignInSDK.authenticate(
                                profileKeys = profileKeys,
                                authConfiguration = authConfiguration,
                                callback = authenListener
                            )
                        }
                    }

                    is GuestAuthConfiguration -> {
                        // Any QuickLogin mode, not just BindAccount, creates a new guest; outside
                        // quick login the existing guest account is authenticated.
                        if (logFlowRUID.loginMode is LoginMode.QuickLogin) {
                            GgSignInSDK.createGuest(
                                accountProfileKeys = profileKeys,
                                authConfiguration = authConfiguration,
                                callback = authenListener
                            )
                        } else {
                            GgSignInSDK.authenticateGuestAccount(
                                accountProfileKeys = profileKeys,
                                authConfiguration = authConfiguration,
                                callback = authenListener
                            )
                        }
                    }

                    else -> {
                        // A null or unrecognized configuration throws from inside the
                        // suspendCoroutine block without resuming the continuation. The exception
                        // propagates to the catch blocks of the caller; only createUser can reach
                        // this, because updateUser always passes GuestAuthConfiguration.
                        throw ErrorExceptions.ErrorExceptionFactory.create(
                            errorType = ErrorType.LOGIN_VNGGAMESID,
                        )
                    }
                }
                // Stops the block here so that a callback-based call already started is not
                // followed by a second SDK call on the provider path.
                return@suspendCoroutine
            }
            when (quickLoginMode) {
                QuickLoginMode.BindAccount -> {
                    // The ProviderAuthConfiguration that was passed in is not used for binding; a
                    // fresh GGAuthConfiguration is built, with its method derived from loginType.
                    val config = GGAuthConfiguration().apply {
                        toAuthMethod(loginType)?.let(::setAuthMethod)
                    }
                    GgSignInSDK.bindGuest(
                        provider = authProvider,
                        profileKeys = profileKeys,
                        configuration = config,
                        callback = authenListener
                    )
                }

                else -> GgSignInSDK.authenticate(
                    provider = authProvider,
                    profileKeys = profileKeys,
                    authConfiguration = authConfiguration,
                    callback = authenListener
                )
            }
        }
    }

    /**
     * Second step after every successful sign-in or refresh, and also used by handleError for the
     * current user. It resumes the given continuation either with the merged UserInfo from
     * applyProfile or with an error from handleError.
     */
    private fun fetchProfile(
        userInfo: UserInfo,
        networkCode: ErrorParamKey,
        continuation: Continuation<UserInfo>,
    ) {
        val authInfo = userInfo.ggAuthInfo
        val tokenType = authInfo?.tokenType
        val accessToken = authInfo?.accessToken
        // Without both tokens no request is made and the caller gets a network error.
        if (tokenType == null || accessToken == null) return continuation.resumeWithException(missingTokens(networkCode))
        // On error, the fallback login type comes from userInfo, so a quick-login guest whose type
        // was already re-derived is reported under the new type.
        GgSignInSDK.getProfile(tokenType, accessToken, object : GetProfileListener {
            override fun onError(errorCode: String, message: String) {
                handleError(
                    errorCode = errorCode,
                    loginType = userInfo.loginType,
                    networkCode = networkCode,
                    continuation = continuation,
                )
            }

            override fun onSuccess(profile: Profile) {
                val updatedUserInfo = applyProfile(userInfo, profile)
                continuation.resume(updatedUserInfo)
            }
        })
    }

    /**
     * As an AuthException, this ends in a ResourceError carrying the caller's network code and the
     * message "No token".
     */
    private fun missingTokens(networkCode: ErrorParamKey) = AuthException(
        ErrorDetail(errorCode = ErrorCode.NETWORK_ERROR_CODE, message = "No token", params = arrayOf(ErrorParam(networkCode)))
    )

    /**
     * Always builds a new UserInfo and never mutates oldUserInfo; oldUserInfo supplies only a
     * fallback signInMethod. For example, a refresh result with a null signInMethod and an old
     * value of "google" keeps "google". Social fields stay null when socialUserInfo is omitted, as
     * it is on refresh.
     */
    private fun buildUserInfo(
        result: AuthenticationResult,
        loginType: LoginType,
        socialUserInfo: SocialUserInfo? = null,
        oldUserInfo: UserInfo? = null,
    ): UserInfo {
        val userInfo = UserInfo()
        userInfo.ggAuthInfo = GGIDAuthInfo(
            accessToken = result.accessToken ?: "",
            tokenType = result.tokenType ?: "",
            refreshToken = result.refreshToken ?: "",
            socialId = result.socialId ?: "",
            socialAccessToken = result.socialAccessToken ?: "",
            signInMethod = result.signInMethod ?: oldUserInfo?.ggAuthInfo?.signInMethod ?: ""
        )
        userInfo.oauthen = socialUserInfo?.userToken
        userInfo.tokenForBusiness = socialUserInfo?.tokenForBusiness
        userInfo.avatarUrl = socialUserInfo?.avatarImageURL
        userInfo.loginType = loginType
        // In quick login, a GUEST result whose sign-in method parses to another type takes that
        // type; an unparsable method leaves it GUEST.
        if (logFlowRUID.loginMode is LoginMode.QuickLogin && userInfo.loginType == LoginType.GUEST) {
            parseLoginType(result.signInMethod)?.let { userInfo.loginType = it }
        }
        return userInfo
    }

    /**
     * Mutates and returns the same instance. userId, openId, displayName, email and country are
     * always overwritten. oauthen, socialID and avatarUrl are filled only when isMissing reports
     * them absent, so values from socialUserInfo take precedence over the profile and token data.
     */
    private fun applyProfile(userInfo: UserInfo, profile: Profile): UserInfo {
        userInfo.userId = profile.userId
        userInfo.openId = profile.openId
        userInfo.displayName = profile.displayName
        if (userInfo.oauthen.isMissing()) {
            userInfo.oauthen = userInfo.ggAuthInfo?.socialAccessToken
        }
        // The access token becomes the session id, which is what needsSessionRefresh later
        // validates.
        userInfo.sessionId = userInfo.ggAuthInfo?.accessToken
        if (userInfo.socialID.isMissing()) {
            userInfo.socialID = userInfo.ggAuthInfo?.socialId
        }
        if (userInfo.avatarUrl.isMissing()) {
            userInfo.avatarUrl = profile.avatarUrl
        }
        userInfo.emailInternal = profile.email
        // True only when the profile explicitly reports isGuest false; a null isGuest gives false.
        userInfo.map = profile.isGuest == false
        userInfo.sdkCountry = profile.countryCode
        userInfo.store = Store.GOOGLE
        userInfo.lastUpdateSession = System.currentTimeMillis()
        // A non-blank profile sign-in method overrides the one taken from the token result.
        profile.signInMethod?.toString()?.takeIf { it.isNotBlank() }?.let { signInMethod ->
            userInfo.ggAuthInfo?.signInMethod = signInMethod
        }
        // Runs only if buildUserInfo left the type as GUEST, so it cannot override a type already
        // re-derived from the token result.
        if (logFlowRUID.loginMode is LoginMode.QuickLogin && userInfo.loginType == LoginType.GUEST) {
            parseLoginType(profile.signInMethod?.toString())
                ?.let { userInfo.loginType = it }
        }
        return userInfo
    }

    /**
     * Exchanges the stored refresh token for new tokens, then loads the profile through
     * fetchProfile on the same continuation.
     */
    private suspend fun refreshToken(userInfo: UserInfo, networkCode: ErrorParamKey): UserInfo {
        return suspendCoroutine { continuation ->
            val refreshToken = userInfo.ggAuthInfo?.refreshToken ?: run {
                val errorDetail = ErrorDetail(
                    errorCode = ErrorCode.NETWORK_ERROR_CODE,
                    params = arrayOf(ErrorParam(ErrorParamKey.NetworkCodeNetworkError))
                )
                // A plain Exception, not an AuthException, so updateUser reports it as
                // NETWORK_ERROR_CODE with NetworkCodeUserUpdate; the NetworkCodeNetworkError
                // detail survives only in the message text.
                continuation.resumeWithException(Exception(errorDetail.describe()))
                return@suspendCoroutine
            }
            GgSDKOpenApi.refreshToken(refreshToken, object : OAuthCompleteListener {
                override fun onError(errorCode: String, message: String) {
                    handleError(
                        errorCode = errorCode,
                        loginType = userInfo.loginType,
                        networkCode = networkCode,
                        continuation = continuation,
                    )
                }

                // The login type is carried over from the old user, and since no socialUserInfo is
                // passed, applyProfile refills oauthen and avatarUrl from the token and profile
                // data.
                override fun onSuccess(result: AuthenticationResult) {
                    val refreshedUserInfo = buildUserInfo(
                        result = result,
                        loginType = userInfo.loginType,
                        oldUserInfo = userInfo,
                    )
                    fetchProfile(refreshedUserInfo, networkCode, continuation)
                }
            })
        }
    }

    /**
     * Builds the error detail from the raw SDK codes, with the login type's label and the network
     * code as params. For a bound-account error while a current user exists, the continuation is
     * resumed later from a background coroutine, after that user has been refreshed and stored.
     */
    private fun handleError(
        errorCode: String,
        loginType: LoginType,
        networkCode: ErrorParamKey,
        continuation: Continuation<UserInfo>,
    ) {
        val errorDetail = ErrorDetail.ErrorDetailFactory.create(
            rawErrorCodes = errorCode,
            errorCodeType = ErrorCodeType.GGID_TYPE,
            fallbackLoginType = loginType,
            loginTypeLabels = arrayOf(
                loginType.label(),
                ErrorParam(networkCode),
            )
        )
        // If no current user is known, a bound-account error is reported directly, like any other
        // code.
        val currentUserInfo = SdkCore.ServiceLocator.get().currentUserInfo
        if (errorDetail.errorCodes.contains(ErrorCode.QUICK_LOGIN_ACCOUNT_BOUND.code.toString()) && currentUserInfo != null) {
            // The account is already bound: refresh the stored user before reporting the error.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // Bridges the callback of fetchProfile into this coroutine; a
                    // CancellableContinuation satisfies the Continuation parameter of
                    // fetchProfile.
                    val updatedUserInfo = suspendCancellableCoroutine { profileContinuation ->
                        fetchProfile(
                            userInfo = currentUserInfo,
                            networkCode = networkCode,
                            continuation = profileContinuation,
                        )
                    }
                    // Stores the refreshed user in userConfig under its refreshed login type
                    // before the caller hears of the error.
                    updateSuspend(SdkCore.ServiceLocator.get().userConfig) {
                        applyUser(loginType = updatedUserInfo.loginType, userInfo = updatedUserInfo)
                    }
                    continuation.resumeWithException(AuthException(errorDetail))
                } catch (error: Throwable) {
                    logError(error)
                    // If the refresh or the store fails, the caller receives that error instead of
                    // the bound-account AuthException; it is logged first.
                    continuation.resumeWithException(error)
                }
            }
            return
        }
        continuation.resumeWithException(AuthException(errorDetail))
    }

    /**
     * A null or blank session id means a refresh is needed without any network call. Otherwise the
     * SDK validates the token: any validation error counts as needing a refresh, and success
     * returns the inverse of active, so an active token yields false.
     */
    override suspend fun needsSessionRefresh(userInfo: UserInfo): Boolean {
        val token = userInfo.sessionId ?: return true
        if (token.isBlank()) return true
        return suspendCancellableCoroutine { continuation ->
            GgSDKOpenApi.validateAccessToken(token, object : CheckAccessTokenListener {
                override fun onError(errorCode: String, message: String) {
                    continuation.resume(true)
                }

                override fun onSuccess(result: AccessTokenValidationResult) {
                    continuation.resume(!result.active)
                }
            })
        }
    }

    override fun setLoginChannels(loginChannels: List<ItemData>?) {
        val methods = mutableListOf<AuthMethod>()
        // A null or empty list returns before the SDK call, leaving the supported methods as they
        // were. Unmapped channels add nothing, so the SDK can be called with no methods.
        // Duplicates are possible: GGID and EMAIL both add EMAIL.
        if (loginChannels == null || loginChannels.isEmpty()) return
        loginChannels.forEach { data ->
            toAuthMethods(data.loginType)?.let(methods::addAll)
        }
        GgSignInSDK.setSupportedSignInMethods(*methods.toTypedArray())
    }

    override fun setLanguage(locale: String) {
        GgSignInSDK.setLanguage(locale)
    }

    override fun startSession(metadata: HashMap<String, String>) {
        GgAnalytics.startNewSession(metadata)
    }

    /**
     * Only String values are forwarded; values of any other type are dropped. Null params still
     * log the event with an empty payload.
     */
    override fun logEvent(eventName: String, params: HashMap<String, Any>?) {
        val payload = HashMap<String, String>()
        params?.forEach { (key, value) ->
            if (value is String) {
                payload[key] = value
            }
        }
        GgAnalytics.logEvent(eventName, payload)
    }

    /**
     * Only the not-initialized exception is caught and printed; any other exception from the SDK
     * propagates to the caller.
     */
    override fun logout() {
        try {
            GgSignInSDK.logout()
        } catch (e: GgSdkNotInitializedException) {
            e.printStackTrace()
        }
    }

    /**
     * Carries the full ErrorDetail so that authFailure can branch on its code, and uses describe()
     * for the exception message.
     */
    class AuthException(val errorDetail: ErrorDetail) : Exception(errorDetail.describe())
}
