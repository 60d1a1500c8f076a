/*
 * Turns a secure-account parameter into a typed request, checks it and sends it through the
 * repository. validate picks ZingSecureRequest or EmailSecureRequest from the input's kind, giving
 * either the same package name, input and challenge, and throws if the built request reports a
 * validation error. execute takes a request of that type, calls secureAccount on the repository,
 * which is given to both this class and its base, and logs the outcome by Resource subtype.
 */
package vng.com.sdk.internal.core.domain.usecases

import vng.com.sdk.internal.core.ResultUnwrapper
import vng.com.sdk.internal.core.data.models.SecureAccountResponse
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.domain.repositories.SecureAccountRepository
import vng.com.sdk.internal.core.domain.requests.EmailSecureRequest
import vng.com.sdk.internal.core.domain.requests.RequestValidationException
import vng.com.sdk.internal.core.domain.requests.SecureRequest
import vng.com.sdk.internal.core.domain.requests.ZingSecureRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.interfaces.SecureAccountUseCaseBase
import vng.com.sdk.internal.core.domain.usecases.interfaces.SecureAccountUseCaseParam
import vng.com.sdk.internal.core.enums.SecureAccountKind
import vng.com.sdk.internal.core.enums.ErrorType
import vng.com.sdk.internal.core.exceptions.ErrorExceptions
import vng.com.sdk.internal.core.helper.Logger2.LogCategory
import vng.com.sdk.internal.core.helper.Logger2.LogLevel

class SecureAccountUseCase(private val repository: SecureAccountRepository) : SecureAccountUseCaseBase(repository) {
    override fun getLogTag(): LogCategory {
        return LogTagFactory.create("SecureAccount", LogCategory.useCase())
    }

    override fun inject(component: DependencyComponent) {
        component.inject(this)
    }

    /**
     * Returns only a request that passed its own check. An absent or unsupported kind throws
     * ErrorExceptions built from CREATE_SECURE_ACCOUNT_TYPE before any request exists, and a built
     * request with a non-blank error throws RequestValidationException carrying that message.
     */
    override suspend fun validate(useCaseParam: SecureAccountUseCaseParam): SecureRequest {

        log(LogLevel.DEBUG, "🧩 Validating SecureAccount params...")
        log(LogLevel.DEBUG, "📦 Param[useCaseParam]: ${useCaseParam.toJsonPretty()}")

        // A missing input or an unsupported kind is rejected as an invalid account type
        val request: SecureRequest =  when (useCaseParam.input?.kind) {
            SecureAccountKind.ZING_SECURE_ACCOUNT -> {
                ZingSecureRequest(
                    useCaseParam.packageName,
                    useCaseParam.input,
                    useCaseParam.challenge
                )
            }
            SecureAccountKind.EMAIL_SECURE_ACCOUNT -> {
                EmailSecureRequest(
                    useCaseParam.packageName,
                    useCaseParam.input,
                    useCaseParam.challenge
                )
            }
            else -> {
                throw ErrorExceptions.create(ErrorType.CREATE_SECURE_ACCOUNT_TYPE)
            }
        }
        // The request checks itself. isNullOrBlank treats a null, empty or whitespace-only message
        // as no error, so only a message with visible text stops it.
        val error = request.validationError()
        if (!error.isNullOrBlank()) {
            log(LogLevel.ERROR, "❌ SecureAccount validation failed: $error")
            throw RequestValidationException(error)
        }

        log(LogLevel.INFO, "✅ Validation completed — using provided request: ${request.toJsonPretty()}")

        return request
    }

    /**
     * The repository result is returned unchanged whatever its subtype. The checks below only
     * choose what to log, and a subtype outside these four still reaches the closing log and the
     * return.
     */
    override suspend fun execute(request: SecureRequest): Resource<SecureAccountResponse> {
        log(LogLevel.DEBUG, "🧩 Executing SecureAccount request...")
        log(LogLevel.DEBUG, "📦 Param[request]: ${request.toJsonPretty()}")

        val result = repository.secureAccount(request)

        if (result is Resource.ResourceSuccess) {
            val success = ResultUnwrapper.unwrap(result)
            log(LogLevel.INFO, "✅ Secure account executed successfully")
        }
        if (result is Resource.ErrorResource) {
            log(LogLevel.ERROR, "❌ Secure account execution failed: ${result.value}")
        }
        if (result is Resource.FailureResource) {
            log(LogLevel.ERROR, "❌ Secure account execution failed: ${result.value}")


        }

        if (result is Resource.CancelledResource<*>) {
            log(LogLevel.ERROR, "❌ Secure account execution failed: ${result.value}")


        }

        // Prints the Resource through its toString, for every outcome.
        log(LogLevel.INFO, "🏁 Finished executing SecureAccount with result: $result")


        return result
    }
}
