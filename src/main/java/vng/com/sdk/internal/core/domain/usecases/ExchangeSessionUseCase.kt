/*
 * Turns an exchange-session parameter object into a request, sends it through the exchange-session
 * repository and yields a Resource of UserInfo. validate copies the token, type and data fields
 * into the request without any checks. execute takes that request, logs according to which
 * Resource variant came back, and returns the repository result unchanged. The constructor's
 * repository goes to the base class and is also kept here for execute.
 */
package vng.com.sdk.internal.core.domain.usecases

import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.domain.repositories.ExchangeSessionRepository
import vng.com.sdk.internal.core.domain.requests.VGSDKExchangeSessionRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.resources.Resource.CancelledResource
import vng.com.sdk.internal.core.domain.resources.Resource.ErrorResource
import vng.com.sdk.internal.core.domain.resources.Resource.FailureResource
import vng.com.sdk.internal.core.domain.resources.Resource.ResourceSuccess
import vng.com.sdk.internal.core.domain.usecases.interfaces.ExchangeSessionUseCaseBase
import vng.com.sdk.internal.core.domain.usecases.interfaces.VGSDKExchangeSessionUseCaseParam
import vng.com.sdk.internal.core.helper.Logger2
import vng.com.sdk.internal.core.unwrap

internal class ExchangeSessionUseCase(private val repository: ExchangeSessionRepository) :
    ExchangeSessionUseCaseBase(repository) {
    /**
     * The log tag pairs the ExchangeSession name with the Auth category, so every message below is
     * grouped under authentication.
     */
    override fun getTag() = LogTagFactory.create("ExchangeSession", Logger2.LogCategory.Auth)

    override fun inject(
        component: DependencyComponent,
    ) {
        // Lets the dependency component fill this instance's injected members; nothing else
        // happens here.
        component.inject(this)
    }

    override suspend fun validate(
        useCaseParam: VGSDKExchangeSessionUseCaseParam,
    ): VGSDKExchangeSessionRequest {
        log(Logger2.LogLevel.DEBUG, "Validating ExchangeSession params...")

        // The arguments are positional, so their order must match the request constructor: token,
        // then type, then data.
        return VGSDKExchangeSessionRequest(
            useCaseParam.sessionToken,
            useCaseParam.sessionType,
            useCaseParam.sessionData
        )
    }

    override suspend fun execute(
        request: VGSDKExchangeSessionRequest,
    ): Resource<UserInfo> {
        log(Logger2.LogLevel.DEBUG, "Executing ExchangeSession request...")
        // Every outcome from the repository, success or not, passes through the checks below and
        // is returned as is; the logging never alters it.
        val result = repository.execute(param = request)
        if (result is ResourceSuccess) {
            // The unwrapped value itself is not used here
            val userInfo = unwrap(result)
            log(Logger2.LogLevel.INFO, "ExchangeSession executed successfully")
        }
        // Error, failure and cancellation are each logged at ERROR level with the variant's error
        // field; a result of none of these four types produces no log line.
        if (result is ErrorResource) {
            log(Logger2.LogLevel.ERROR, "ExchangeSession execution failed: ${result.error}")
        }
        if (result is FailureResource) {
            log(Logger2.LogLevel.ERROR, "ExchangeSession execution failed: ${result.error}")
        }
        if (result is CancelledResource) {
            log(Logger2.LogLevel.ERROR, "ExchangeSession execution failed: ${result.error}")
        }
        return result
    }
}
