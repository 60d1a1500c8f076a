/*
 * Turns social-login data into a created or updated user profile, saves it locally when the
 * profile is complete, and reports the outcome for analytics. createRequest picks a request class
 * by login type and validates it. execute sends that request to the repository, fills in the
 * returned user, and writes it into the user config. buildTrackingParams then reads fields that
 * the first two steps left on the instance. Those fields are overwritten on every run, so tracking
 * always reflects the latest createRequest and execute calls on the same object.
 */
package vng.com.sdk.internal.core.domain.usecases

import javax.inject.Inject

import vng.com.sdk.core.data.models.SocialUserInfo
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.data.models.GameConfig
import vng.com.sdk.internal.core.data.models.TokenStore
import vng.com.sdk.internal.core.data.models.UserConfig
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.domain.repositories.BaseUserRepository
import vng.com.sdk.internal.core.domain.requests.CreateAppleUserRequest
import vng.com.sdk.internal.core.domain.requests.CreateGuestUserRequest
import vng.com.sdk.internal.core.domain.requests.CreateUserEmailRequest
import vng.com.sdk.internal.core.domain.requests.CreateUserRequest
import vng.com.sdk.internal.core.domain.requests.CreateZingUserRequest
import vng.com.sdk.internal.core.domain.requests.ICreateUserRequest
import vng.com.sdk.internal.core.domain.requests.LoginEmailUserRequest
import vng.com.sdk.internal.core.domain.requests.RequestValidationException
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.interfaces.BaseUseCase
import vng.com.sdk.internal.core.domain.usecases.interfaces.CreateUserFromSocialUseCaseParam
import vng.com.sdk.internal.core.enums.AnalyticsEvent.AnalyticsEventName
import vng.com.sdk.internal.core.enums.AnalyticsEvent.PolicyChoice
import vng.com.sdk.internal.core.enums.LoginType
import vng.com.sdk.internal.core.helper.AsyncValue
import vng.com.sdk.internal.core.helper.Logger2
import vng.com.sdk.internal.core.helper.extensions.await
import vng.com.sdk.internal.core.helper.extensions.toDebugString
import vng.com.sdk.internal.core.helper.extensions.update
import vng.com.sdk.internal.core.helper.gson.GsonUtils
import vng.com.sdk.internal.core.requireData

/**
 * Use case responsible for creating (or updating) a **User Profile**
 * based on **social authentication** data.
 *
 * ### Workflow
 *
 * 1. `createRequest(param: CreateUserFromSocialUseCaseParam)`:
 *    - Extracts [SocialUserInfo] and `loginType` from the parameter.
 *    - Builds a specialized [ICreateUserRequest] subclass that matches
 *      the `loginType` (ZINGID, EMAIL, REGISTER, GUEST, APPLE, etc.).
 *    - Throws [RequestValidationException] if the request is invalid.
 *
 * 2. `execute(request: ICreateUserRequest)`:
 *    - Calls [BaseUserRepository.createUser] with the prepared request.
 *    - Successful results update the local [UserInfo] with `loginType`, `tokenForBusiness`,
 *      `oauthen`, `displayName` and `emailInternal`, then persist it into the user config.
 *    - Skips persisting `profile-incomplete` states (DCForm pending).
 *    - Errors are logged.
 *
 * 3. `buildTrackingParams(result)`:
 *    - Collects `user_id`, `social_id` and `country_code` as `user_info` JSON
 *      and merges it with the base tracking params.
 */
internal class CreateUserFromSocialUseCase(
    private val repository: BaseUserRepository,
) : BaseUseCase<CreateUserFromSocialUseCaseParam, UserInfo>(repository) {
    /**
     * Set by createRequest and read later by buildTrackingParams; it stays null if createRequest
     * has not run on this instance.
     */
    private var socialUserInfo: SocialUserInfo? = null
    /**
     * Cleared by createRequest and set only when execute gets a success, so it is null after a
     * failure.
     */
    private var userInfo: UserInfo? = null
    /**
     * Set from the incoming social info and later passed to the base tracking params.
     */
    private var loginType: LoginType? = null

    /**
     * This and the other injected fields are filled only by inject(), so they must not be read
     * before it runs.
     */
    @Inject
    lateinit var gameConfig: AsyncValue<GameConfig>

    @Inject
    lateinit var userConfig: AsyncValue<UserConfig>

    @Inject
    lateinit var vgsdkResumeTokenStore: TokenStore
    override fun inject(component: DependencyComponent) {
        component.inject(this)
    }

    override val trackable: Boolean get() = true
    override val flowType get() = AnalyticsEventName.SDK_LOGIN_FLOW
    override val trackingName get() = createTag("CreateUserFromSocial", Logger2.Tag.root())
    /**
     * Switches from a start step to an end step once execute has run, so tracking reports
     * whichever step was reached last.
     */
    private var flowStep = PolicyChoice.START_PLATFORM

    override suspend fun createRequest(param: CreateUserFromSocialUseCaseParam): ICreateUserRequest {
        log(Logger2.Level.DEBUG, "🧩 Validating CreateUserFromSocial params...")
        log(Logger2.Level.DEBUG, "📦 Param[useCaseParam]: ${param.toJsonPretty()}")

        loginType = param.socialInfo.loginType
        // For example, ZINGID_SIGN_UP gives ZINGID_START_REG here, and execute later moves it to
        // ZINGID_END_REG.
        flowStep = if (loginType == LoginType.ZINGID_SIGN_UP)
            PolicyChoice.ZINGID_START_REG
        else PolicyChoice.START_PLATFORM

        socialUserInfo = param.socialInfo
        userInfo = null

        val gameInfo = param.gameInfo
        // Suspends until the game config has a value; every request class is built from it.
        val gameConfig = gameConfig.await()

        // A null login type, or any type not listed, falls to the generic CreateUserRequest;
        // ZINGID and ZINGID_SIGN_UP build the same request class.
        val request = when (loginType) {
            LoginType.EMAIL -> LoginEmailUserRequest(gameInfo, gameConfig, param.socialInfo)
            LoginType.REGISTER -> CreateUserEmailRequest(gameInfo, gameConfig, param.socialInfo)
            LoginType.APPLE -> CreateAppleUserRequest(gameInfo, gameConfig, param.socialInfo)
            LoginType.GUEST -> CreateGuestUserRequest(gameInfo, gameConfig, param.socialInfo)
            LoginType.ZINGID -> CreateZingUserRequest(gameInfo, gameConfig, param.socialInfo)
            LoginType.ZINGID_SIGN_UP -> CreateZingUserRequest(gameInfo, gameConfig, param.socialInfo)
            else -> CreateUserRequest(gameInfo, gameConfig, param.socialInfo)
        }

        // A null, empty or whitespace-only validation message counts as valid, so only a non-blank
        // message stops the flow.
        request.validationError()?.takeIf { it.trim().isNotEmpty() }?.let { validationError ->
            log(Logger2.Level.ERROR, "❌ Invalid input: $validationError")
            throw RequestValidationException(validationError)
        }

        log(Logger2.Level.INFO, "✅ Validation completed — using provided request: ${request.toJsonPretty()}")
        return request
    }

    override suspend fun execute(request: ICreateUserRequest): Resource<UserInfo> {

        log(Logger2.Level.DEBUG, "🧩 Executing CreateUserFromSocial...")
        log(Logger2.Level.DEBUG, "📦 Param[request]: ${request.toJsonPretty()}")

        // Failures come back as Resource variants rather than thrown exceptions, so the when below
        // handles every outcome.
        val result = repository.createUser(request)

        // Reads the login type from the request itself, not from the field set in createRequest.
        flowStep = if (request.userData.loginType == LoginType.ZINGID_SIGN_UP)
            PolicyChoice.ZINGID_END_REG
        else PolicyChoice.END_PLATFORM

        when (result) {
            is Resource.ResourceSuccess -> {
                // Only reached inside the success branch, so data is expected to be present.
                val userInfo = result.requireData()
                log(Logger2.Level.DEBUG, "🧠 Processing CreateUserFromSocial result...")
                // A sign-up is stored as a plain ZINGID login, so later code never sees
                // ZINGID_SIGN_UP on the saved user.
                userInfo.loginType =
                    if (request.userData.loginType == LoginType.ZINGID_SIGN_UP) LoginType.ZINGID
                    else request.userData.loginType
                userInfo.tokenForBusiness = request.userData.tokenForBusiness
                // Keeps the server's oauthen whenever the request token is null or blank; the
                // display name on the next line follows the same rule.
                userInfo.oauthen = request.userData.userToken.takeIf { !it.isNullOrBlank() } ?: userInfo.oauthen
                userInfo.displayName = request.userData.name.takeIf { !it.isNullOrBlank() } ?: userInfo.displayName
                // Copied unconditionally, so a null request email replaces any email the server
                // returned.
                userInfo.emailInternal = request.userData.email

                this.userInfo = userInfo
                // ⛔ Skip persist for incomplete profile (DCForm pending)
                val token = vgsdkResumeTokenStore.currentToken()
                // Decided from the current resume token and the new session id; when it is true,
                // the user stays in memory but is not written to the user config.
                val isIncomplete = isProfileIncomplete(token, this.userInfo?.sessionId)
                if (!isIncomplete) {
                    // The qualified this reaches the field, because the local userInfo shadows it;
                    // the field was set just above, so both hold the same object.
                    userConfig.update { config ->
                        config.copy(userInfo = this@CreateUserFromSocialUseCase.userInfo)
                    }
                    log(Logger2.Level.DEBUG, "💾 User info updated to DataStore successfully")
                } else {
                    log(Logger2.Level.INFO, "⏸ profile-incomplete → skip persist (DCForm pending)")
                }
            }

            is Resource.ErrorResource -> log(Logger2.Level.ERROR, "❌ CreateUserFromSocial execution failed: ${result.errorDetail}")
            is Resource.FailureResource -> log(Logger2.Level.ERROR, "❌ CreateUserFromSocial execution failed: ${result.errorDetail}")
            is Resource.CancelledResource -> log(Logger2.Level.ERROR, "❌ CreateUserFromSocial execution failed: ${result.errorDetail}")
        }

        // The same result is returned whatever the branch, so callers see failures through the
        // Resource type.
        log(Logger2.Level.INFO, "🏁 Finished executing with result: $result")
        return result
    }

    override suspend fun buildTrackingParams(result: Resource<UserInfo>): HashMap<String, Any?> {

        log(Logger2.Level.DEBUG, "🧩 Building tracking params for CreateUserFromSocial...")
        log(Logger2.Level.DEBUG, "📦 Param[result]: $result")

        // Both IDs fall back to an empty string, so the JSON below never holds null for them.
        val userId = userInfo?.userId ?: ""
        // Prefers the server-assigned socialID, then the userID from the social login data, then
        // an empty string.
        val socialId = userInfo?.socialID ?: socialUserInfo?.userID ?: ""

        // The country code comes from the game config obtained through the service locator, not
        // through the injected field.
        val gameConfig = SdkCore.ServiceLocator.instance().gameConfig.await()
        val countryCode = gameConfig.ipInfo()?.countryCode.orEmpty()
        // This local map shadows the userInfo field; the field is only read in the lines above it.
        val userInfo = hashMapOf(
            "user_id" to userId,
            "social_id" to socialId,
            "country_code" to countryCode
        )
        // Holds the JSON of all three keys, not just the country code.
        val countryCodeParam = GsonUtils.toJson(userInfo)
        val extraTrackingParams = hashMapOf<String, Any?>()
        extraTrackingParams["user_info"] = countryCodeParam
        // Uses loginType and flowStep as left by the most recent createRequest and execute calls.
        val baseTrackingParams = appLogUseCase.trackingParams(loginType, flowStep)
        val trackingParams = HashMap<String, Any?>()
        trackingParams.putAll(baseTrackingParams)
        // Added after the base params, so its user_info value replaces any base entry with the
        // same key.
        trackingParams.putAll(extraTrackingParams)

        log(Logger2.Level.INFO, "🏁 Finished executing with result: ${trackingParams.toDebugString()}")

        return trackingParams
    }
}
