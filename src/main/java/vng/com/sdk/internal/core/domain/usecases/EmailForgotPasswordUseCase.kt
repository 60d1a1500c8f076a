/*
 * Handles a forgot-password request by email. validate builds a request from the caller's game
 * info, the email and a game configuration awaited from an injected async value, then throws if
 * the request reports a validation error. execute sends the accepted request through the
 * repository and logs the outcome before returning the repository's Resource unchanged. gameConfig
 * is a lateinit field filled by inject, so inject must run before validate, or reading the field
 * throws UninitializedPropertyAccessException.
 */
package vng.com.sdk.internal.core.domain.usecases

import javax.inject.Inject
import vng.com.sdk.internal.core.data.models.EmailForgotPassword
import vng.com.sdk.internal.core.data.models.GameConfig
import vng.com.sdk.internal.core.domain.repositories.EmailForgotPasswordRepository
import vng.com.sdk.internal.core.domain.requests.EmailForgotPasswordRequest
import vng.com.sdk.internal.core.domain.requests.RequestValidationException
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.resources.Resource.CancelledResource
import vng.com.sdk.internal.core.domain.resources.Resource.ErrorResource
import vng.com.sdk.internal.core.domain.resources.Resource.FailureResource
import vng.com.sdk.internal.core.domain.resources.Resource.ResourceSuccess
import vng.com.sdk.internal.core.domain.usecases.interfaces.EmailForgotPasswordUseCaseBase
import vng.com.sdk.internal.core.domain.usecases.interfaces.EmailForgotPasswordUseCaseParam
import vng.com.sdk.internal.core.helper.AsyncValue
import vng.com.sdk.internal.core.helper.Logger2
import vng.com.sdk.internal.core.helper.extensions.await
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.unwrap

internal class EmailForgotPasswordUseCase(
    private val repository: EmailForgotPasswordRepository,
) :
    EmailForgotPasswordUseCaseBase(repository) {

    /**
     * Filled by the dependency component in inject; validate awaits it on every call instead of
     * keeping a copy in this class.
     */
    @Inject
    lateinit var gameConfig: AsyncValue<GameConfig>

    override fun getTag() = LogTagFactory.create("EmailForgotPassword", Logger2.LogCategory.Auth)

    override fun inject(component: DependencyComponent) {
        component.inject(this)
    }

    override suspend fun validate(
        useCaseParam: EmailForgotPasswordUseCaseParam,
    ): EmailForgotPasswordRequest {
        log(Logger2.LogLevel.DEBUG, "\uD83E\uDDE9 Validating EmailForgotPassword params...")
        log(Logger2.LogLevel.DEBUG, "\uD83D\uDCE6 Param[useCaseParam]: ${useCaseParam.toJsonPretty()}")
        // The arguments are positional in the order game info, config, email, and the config is
        // read at call time on each validation.
        val request = EmailForgotPasswordRequest(
            useCaseParam.gameInfo,
            gameConfig.await(),
            useCaseParam.email
        )

        // Null or blank means the request passed; any other text becomes the exception message.
        val validationError = request.validationError()

        // For example, an empty or all-space result counts as valid and the request is returned,
        // while a message such as "invalid email" throws RequestValidationException carrying that
        // text, and no request is returned.
        return if (validationError.isNullOrBlank()) {
            log(
                Logger2.LogLevel.INFO,
                "✅ Validation completed — using provided request: ${request.toJsonPretty()}"
            )

            request
        } else {
            log(Logger2.LogLevel.ERROR, "❌ Invalid input: $validationError")
            throw RequestValidationException(validationError)
        }
    }

    override suspend fun execute(
        request: EmailForgotPasswordRequest,
    ): Resource<EmailForgotPassword> {
        log(Logger2.LogLevel.DEBUG, "\uD83E\uDDE9 Executing EmailForgotPassword...")
        log(Logger2.LogLevel.DEBUG, "\uD83D\uDCE6 Param[request]: ${request.toJsonPretty()}")
        val result = repository.execute(request)
        if (result is ResourceSuccess) {
            // The unwrapped value itself is not used here
            val forgotPassword = unwrap(result)
            // The success line includes the request's email address in the log text.
            log(Logger2.LogLevel.INFO, "✅ Forgot password succeeded — email=${request.email}")
        }
        if (result is ErrorResource) {
            log(Logger2.LogLevel.ERROR, "❌ Forgot password failed: ${result.error}")
        }
        if (result is FailureResource) {
            log(Logger2.LogLevel.ERROR, "❌ Forgot password failed: ${result.error}")
        }
        if (result is CancelledResource) {
            log(Logger2.LogLevel.ERROR, "❌ Forgot password failed: ${result.error}")
        }
        // This runs for every outcome, after any variant-specific line, and prints the whole
        // Resource through its string form.
        log(Logger2.LogLevel.INFO, "\uD83C\uDFC1 Finished executing EmailForgotPassword with result: $result")
        return result
    }
}
