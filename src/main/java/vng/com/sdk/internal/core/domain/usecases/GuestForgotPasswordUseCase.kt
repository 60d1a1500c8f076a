/*
 * Turns a guest's forgot-password input into a request and sends it to the forgot-password
 * repository, returning the repository's Resource unchanged. validate builds the
 * GuestForgotPasswordRequest from the caller's game info, the injected game config and the email.
 * It rejects the input only when the request reports a non-blank email error. execute takes the
 * request that validate returns, calls the repository once, logs by outcome and hands the same
 * result back. gameConfig is filled by inject, so inject must run before validate reads it.
 */
package vng.com.sdk.internal.core.domain.usecases

import javax.inject.Inject
import vng.com.sdk.internal.core.data.models.EmailForgotPassword
import vng.com.sdk.internal.core.data.models.GameConfig
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.domain.repositories.GuestForgotPasswordRepository
import vng.com.sdk.internal.core.domain.requests.GuestForgotPasswordRequest
import vng.com.sdk.internal.core.domain.requests.RequestValidationException
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.resources.Resource.CancelledResource
import vng.com.sdk.internal.core.domain.resources.Resource.ErrorResource
import vng.com.sdk.internal.core.domain.resources.Resource.FailureResource
import vng.com.sdk.internal.core.domain.resources.Resource.ResourceSuccess
import vng.com.sdk.internal.core.domain.usecases.interfaces.BaseGuestForgotPasswordUseCase
import vng.com.sdk.internal.core.domain.usecases.interfaces.GuestForgotPasswordUseCaseParam
import vng.com.sdk.internal.core.helper.AsyncValue
import vng.com.sdk.internal.core.helper.Logger2
import vng.com.sdk.internal.core.helper.Logger2.LogCategory
import vng.com.sdk.internal.core.helper.Logger2.LogLevel
import vng.com.sdk.internal.core.helper.extensions.await
import vng.com.sdk.internal.core.unwrap

class GuestForgotPasswordUseCase(
    private val repository: GuestForgotPasswordRepository,
) : BaseGuestForgotPasswordUseCase(repository) {

    /**
     * Set only through component.inject(this) in inject. Because it is lateinit, reading it before
     * that throws Kotlin's UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var gameConfig: AsyncValue<GameConfig>

    override val LOG_TAG: Logger2.LogCategory = LogTagFactory.create("GuestForgotPassword", LogCategory.root())

    override fun inject(component: DependencyComponent) {
        component.inject(this)
    }

    override suspend fun validate(useCaseParam: GuestForgotPasswordUseCaseParam): GuestForgotPasswordRequest {
        log(LogLevel.DEBUG, "🧩 Validating GuestForgotPassword params...")
        log(LogLevel.DEBUG, "📦 Param[useCaseParam]: ${useCaseParam.toJsonPretty()}")
        // validate suspends on gameConfig.await() before the request exists. The request then
        // takes game info, config and email in that positional order.
        val request = GuestForgotPasswordRequest(
            useCaseParam.gameInfo,
            gameConfig.await(),
            useCaseParam.email
        )
        // A null or whitespace-only emailError lets validation pass: for example "  " trims to
        // empty and returns from the let. A message such as "invalid" is logged and thrown as
        // RequestValidationException, so no request is returned.
        request.emailError?.let {
            if (it.trim().isEmpty()) return@let
            log(LogLevel.ERROR, "❌ Invalid email input: $it")
            throw RequestValidationException(it)
        }
        log(LogLevel.INFO, "✅ Validation completed — using provided request: ${request.toJsonPretty()}")
        return request
    }

    override suspend fun execute(request: GuestForgotPasswordRequest): Resource<EmailForgotPassword> {
        log(LogLevel.DEBUG, "🧩 Executing GuestForgotPassword request...")
        log(LogLevel.DEBUG, "📦 Param[request]: ${request.toJsonPretty()}")
        val result = repository.forgotPassword(request)
        // The branches only log and none replaces result, so errors, failures and cancellations
        // reach the caller as the same Resource rather than as exceptions.
        when (result) {
            is ResourceSuccess -> {
                val unwrappedResult = result.unwrap()
                log(LogLevel.INFO, "✅ GuestForgotPassword request succeeded — email=${request.email}")
            }

            is ErrorResource -> {
                log(LogLevel.ERROR, "❌ GuestForgotPassword request failed: ${result.error}")
            }

            is FailureResource -> {
                log(LogLevel.ERROR, "❌ GuestForgotPassword request failed: ${result.error}")
            }

            is CancelledResource -> {
                log(LogLevel.ERROR, "❌ GuestForgotPassword request failed: ${result.error}")
            }
        }

        log(LogLevel.INFO, "🏁 Finished executing GuestForgotPassword with result: $result")
        return result
    }
}
