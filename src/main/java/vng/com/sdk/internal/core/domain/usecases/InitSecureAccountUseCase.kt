/*
 * Builds an InitSecureAccountRequest from the caller's game info and account info and passes it to
 * the secure-account repository, returning the Resource<SecureInfo> that comes back. validate does
 * no checks of its own: it copies the two fields into the request and logs it, so nothing in it
 * rejects input. execute calls initSecureAccount once, logs according to the Resource case, and
 * returns that result as is.
 */
package vng.com.sdk.internal.core.domain.usecases

import vng.com.sdk.internal.core.data.models.SecureInfo
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.domain.repositories.InitSecureAccountRepository
import vng.com.sdk.internal.core.domain.requests.InitSecureAccountRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.resources.Resource.CancelledResource
import vng.com.sdk.internal.core.domain.resources.Resource.ErrorResource
import vng.com.sdk.internal.core.domain.resources.Resource.FailureResource
import vng.com.sdk.internal.core.domain.resources.Resource.ResourceSuccess
import vng.com.sdk.internal.core.domain.usecases.interfaces.BaseInitSecureAccountUseCase
import vng.com.sdk.internal.core.domain.usecases.interfaces.InitSecureAccountUseCaseParam
import vng.com.sdk.internal.core.helper.Logger2
import vng.com.sdk.internal.core.helper.Logger2.LogCategory
import vng.com.sdk.internal.core.helper.Logger2.LogLevel
import vng.com.sdk.internal.core.unwrap

class InitSecureAccountUseCase(
    private val repository: InitSecureAccountRepository,
) : BaseInitSecureAccountUseCase(repository) {

    /**
     * Nests the category: "Init" is created with the "SecureAccount" category built on the root.
     * The invalidate use case builds the same "SecureAccount" parent, so both sit side by side
     * under it.
     */
    override val LOG_TAG: Logger2.LogCategory =
        LogTagFactory.create("Init", LogTagFactory.create("SecureAccount", LogCategory.root()))

    override fun inject(component: DependencyComponent) {
        component.inject(this)
    }

    override suspend fun validate(useCaseParam: InitSecureAccountUseCaseParam): InitSecureAccountRequest {
        log(LogLevel.DEBUG, "🧩 Validating InitSecureAccount params...")
        log(LogLevel.DEBUG, "📦 Param[useCaseParam]: ${useCaseParam.toJsonPretty()}")
        val request =
            InitSecureAccountRequest(
                useCaseParam.gameInfo,
                useCaseParam.accountInfo,
            )
        log(LogLevel.INFO, "✅ Validation completed — using provided request: ${request.toJsonPretty()}")
        return request
    }

    override suspend fun execute(request: InitSecureAccountRequest): Resource<SecureInfo> {
        log(LogLevel.DEBUG, "🧩 Executing InitSecureAccount request...")
        log(LogLevel.DEBUG, "📦 Param[request]: ${request.toJsonPretty()}")
        val result = repository.initSecureAccount(request)
        // On success the payload is unwrapped only so it can be printed as JSON. The three other
        // cases log result.error, and the original Resource is returned whichever case occurs.
        when (result) {
            is ResourceSuccess -> {
                val unwrappedResult = result.unwrap()
                log(LogLevel.INFO, "✅ Init secure account succeeded: ${unwrappedResult.toJsonPretty()}")
            }

            is ErrorResource -> {
                log(LogLevel.ERROR, "❌ Init secure account failed: ${result.error}")
            }

            is FailureResource -> {
                log(LogLevel.ERROR, "❌ Init secure account failed: ${result.error}")
            }

            is CancelledResource -> {
                log(LogLevel.ERROR, "❌ Init secure account failed: ${result.error}")
            }
        }

        log(LogLevel.INFO, "🏁 Finished executing InitSecureAccount with result: $result")
        return result
    }
}
