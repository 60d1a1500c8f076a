/*
 * Builds an InvalidateSecureAccountRequest from the account id, token, game id and secret supplied
 * by the caller and sends it to the invalidate-secure-account repository, returning its
 * Resource<String>. It follows the same validate-then-execute shape as the init use case: validate
 * only copies fields into the request and cannot reject input, while execute calls the repository
 * once and logs by outcome. The Resource is never transformed, so callers see success, error,
 * failure or cancellation exactly as the repository reports it.
 */
package vng.com.sdk.internal.core.domain.usecases

import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.domain.repositories.InvalidateSecureAccountRepository
import vng.com.sdk.internal.core.domain.requests.InvalidateSecureAccountRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.resources.Resource.CancelledResource
import vng.com.sdk.internal.core.domain.resources.Resource.ErrorResource
import vng.com.sdk.internal.core.domain.resources.Resource.FailureResource
import vng.com.sdk.internal.core.domain.resources.Resource.ResourceSuccess
import vng.com.sdk.internal.core.domain.usecases.interfaces.BaseInvalidateSecureAccountUseCase
import vng.com.sdk.internal.core.domain.usecases.interfaces.InvalidateSecureAccountUseCaseParam
import vng.com.sdk.internal.core.helper.Logger2
import vng.com.sdk.internal.core.helper.Logger2.LogCategory
import vng.com.sdk.internal.core.helper.Logger2.LogLevel
import vng.com.sdk.internal.core.unwrap

class InvalidateSecureAccountUseCase(
    private val repository: InvalidateSecureAccountRepository,
) : BaseInvalidateSecureAccountUseCase(repository) {

    /**
     * Same nesting as the init use case, with "Invalidate" placed under the "SecureAccount"
     * category built on the root.
     */
    override val LOG_TAG: Logger2.LogCategory =
        LogTagFactory.create("Invalidate", LogTagFactory.create("SecureAccount", LogCategory.root()))

    override fun inject(component: DependencyComponent) {
        component.inject(this)
    }

    override suspend fun validate(useCaseParam: InvalidateSecureAccountUseCaseParam): InvalidateSecureAccountRequest {
        log(LogLevel.DEBUG, "🧩 Validating InvalidateSecureAccount params...")
        log(LogLevel.DEBUG, "📦 Param[useCaseParam]: <redacted>")
        // The values are passed positionally, so this order must follow the
        // InvalidateSecureAccountRequest constructor. Nothing here checks that any of them is
        // present or well formed.
        val request =
            InvalidateSecureAccountRequest(
                useCaseParam.accountId,
                useCaseParam.token,
                useCaseParam.gameId,
                useCaseParam.secret,
            )
        log(LogLevel.INFO, "✅ Validation completed — using provided request")
        return request
    }

    override suspend fun execute(request: InvalidateSecureAccountRequest): Resource<String> {
        log(LogLevel.DEBUG, "🧩 Executing InvalidateSecureAccount request...")
        log(LogLevel.DEBUG, "📦 Param[request]: <redacted>")
        val result = repository.invalidateSecureAccount(request)
        // Success logs only that it succeeded, without the payload. Every other case logs
        // result.error, and result is returned unchanged in all cases.
        when (result) {
            is ResourceSuccess -> {
                val unwrappedResult = result.unwrap()
                log(LogLevel.INFO, "✅ Invalidate secure account succeeded")
            }

            is ErrorResource -> {
                log(LogLevel.ERROR, "❌ Invalidate secure account failed: ${result.error}")
            }

            is FailureResource -> {
                log(LogLevel.ERROR, "❌ Invalidate secure account failed: ${result.error}")
            }

            is CancelledResource -> {
                log(LogLevel.ERROR, "❌ Invalidate secure account failed: ${result.error}")
            }
        }

        log(LogLevel.INFO, "🏁 Finished executing InvalidateSecureAccount with result: $result")
        return result
    }
}
