/*
 * Updates a user record after a social login and reports the outcome for analytics. buildRequest
 * stores the incoming user info and login type, waits for the game config and builds an
 * UpdateUserRequest. doRequest sends that request through the repository, merges the returned user
 * with the request's user and publishes the result into the shared user config. buildResultParams
 * reads the userInfo, loginType and status fields left by those two calls, so its output matches a
 * run only when it is called after them.
 */
package vng.com.sdk.internal.core.domain.usecases

import java.util.HashMap

import javax.inject.Inject

import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.internal.core.ServiceLocator
import vng.com.sdk.internal.core.data.models.GameConfig
import vng.com.sdk.internal.core.data.models.UserConfig
import vng.com.sdk.internal.core.domain.requests.UpdateUserRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.interfaces.UpdateUserFromSocialUseCaseBase
import vng.com.sdk.internal.core.domain.usecases.interfaces.UpdateUserFromSocialUseCaseParam
import vng.com.sdk.internal.core.domain.repositories.UpdateUserFromSocialRepository
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.enums.AnalyticsEvent.AnalyticsEventName
import vng.com.sdk.internal.core.enums.AnalyticsEvent.PolicyChoice
import vng.com.sdk.internal.core.enums.LoginType
import vng.com.sdk.internal.core.helper.AsyncValue
import vng.com.sdk.internal.core.helper.Logger2.LogCategory
import vng.com.sdk.internal.core.helper.Logger2.LogLevel
import vng.com.sdk.internal.core.helper.extensions.awaitValue
import vng.com.sdk.internal.core.helper.extensions.updateValue
import vng.com.sdk.internal.core.helper.gson.GsonUtils
import vng.com.sdk.internal.core.unwrap

internal class  UpdateUserFromSocialUseCase constructor (
    private val repository: UpdateUserFromSocialRepository
) : UpdateUserFromSocialUseCaseBase(repository) {

    /**
     * Holds the request's user after buildRequest, and is replaced by the merged server user after
     * a successful doRequest.
     */
    private var userInfo: UserInfo? = null
    private var loginType: LoginType? = null

    @Inject
    lateinit var gameConfig : AsyncValue<GameConfig>

    @Inject
    lateinit var userConfig : AsyncValue<UserConfig>

    /**
     * Tracking step: reset to START_PLATFORM for each request and moved to END_PLATFORM once the
     * repository returns, whatever the result.
     */
    private var status: PolicyChoice = PolicyChoice.START_PLATFORM

    override fun getLogType(): LogCategory {
        return createLogCategory("UpdateUserFromSocial", LogCategory.Default.useCase())
    }

    override fun getTrackingEventName(): AnalyticsEventName {
        return AnalyticsEventName.SDK_LOGIN_FLOW
    }

    override fun inject(component: DependencyComponent) {
        component.inject(this)
    }

    override suspend fun buildRequest(useCaseParam: UpdateUserFromSocialUseCaseParam): UpdateUserRequest {
        log(LogLevel.DEBUG, "🧩 Validating UpdateUserFromSocial params...")
        log(LogLevel.DEBUG, "📦 Param[useCaseParam]: ${useCaseParam.toJsonPretty()}")

        // Resetting here stops a reused instance from reporting the previous run's END_PLATFORM
        // before the new call is made.
        status = PolicyChoice.START_PLATFORM
        loginType = useCaseParam.userInfo.loginType
        userInfo = useCaseParam.userInfo
        // Suspends until the injected game config holds a value.
        val gameConfig = gameConfig.awaitValue()
        val result = UpdateUserRequest(useCaseParam.gameInfo, gameConfig, useCaseParam.userInfo)

        log(LogLevel.INFO, "✅ Validation completed — using provided request: ${result.toJsonPretty()}")
        return result
    }

    override suspend fun doRequest(request: UpdateUserRequest): Resource<UserInfo> {
        log(LogLevel.DEBUG, "🧩 Executing UpdateUserFromSocial...")
        log(LogLevel.DEBUG, "📦 Param[request]: ${request.toJsonPretty()}")
        val result = repository.updateUser(request)
        // Set before the result is checked, so failed calls are also tracked as END_PLATFORM.
        status = PolicyChoice.END_PLATFORM
        if (result is Resource.ResourceSuccess){
            val data = unwrap(result)
            // Keeps the login type from the request when the server returns UNKNOWN.
            if (data.loginType == LoginType.UNKNOWN){
                data.loginType = request.loginType
            }
            // copy2 is called with the request's user info before the returned object is stored as
            // the current user.
            data.copy2( request.userInfo)
            this.userInfo = data

            // Writes the merged user into the shared user config, so other readers of userConfig
            // see the update.
            userConfig.updateValue {
                it.userInfo = this.userInfo
            }
            log(LogLevel.INFO, "✅ Updated user info and config successfully")
        }
        // Each error kind is only logged, and the same result object is returned for every
        // outcome.
        if (result is Resource.Error) {
            val error = result.error
            log(LogLevel.ERROR, "❌ Update user from social failed: $error")
        }
        if (result is Resource.ServerError) {
            val error = result.error
            log(LogLevel.ERROR, "❌ Update user from social failed: $error")
        }
        if (result is Resource.NetworkError) {
            val error = result.error
            log(LogLevel.ERROR, "❌ Update user from social failed: $error")
        }
        log(LogLevel.INFO, "🏁 Finished executing UpdateUserFromSocial with result: $result")
        return result
    }

    override suspend fun buildResultParams(result: Resource<UserInfo>): HashMap<String, Any> {
        // A missing user or missing ids become empty strings, because the map accepts only
        // non-null values.
        val userId = userInfo?.userId ?: ""
        val socialId = userInfo?.socialID ?: ""
        val gameConfig =  ServiceLocator.getInstance().gameConfig.awaitValue()
        val countryCode = gameConfig.ipInfo?.countryCode ?: ""

        val additionalParams = hashMapOf<String, Any>(
            "user_id"  to userId,
            "social_id" to socialId,
            "country_code" to countryCode
        )
        val result = hashMapOf<String, Any>(
            "step" to status.value
        )
        // putAll overwrites existing keys, so a "step" key from the tracker would replace the one
        // set above.
        result.putAll(tracker().buildParams(loginType,status))
        // The user, social and country values go into one JSON string under "user_info". When no
        // user was stored, all three values are empty strings. This entry is added last, so it
        // replaces any "user_info" key from the tracker.
        val base = hashMapOf<String, Any>("user_info" to GsonUtils.toJson(additionalParams))
        result.putAll(base)
         return result
    }
    /**
     * Tracking is always on for this use case.
     */
    override fun isTrackingEnabled(): Boolean {
        return true
    }

}
