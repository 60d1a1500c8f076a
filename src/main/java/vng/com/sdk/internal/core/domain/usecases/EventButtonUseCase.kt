/*
 * Sends a button event through a repository and logs each step. validate builds an
 * EventButtonRequest from the caller's parameter, and execute passes that request to the
 * repository and returns its Resource unchanged. The base RepositoryUseCase receives the
 * repository, the log category and the dependency-injection hook.
 */
package vng.com.sdk.internal.core.domain.usecases

import vng.com.sdk.internal.core.data.models.EventButtonData
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.domain.repositories.EventButtonRepository
import vng.com.sdk.internal.core.domain.requests.EventButtonRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.interfaces.EventButtonDataUseCaseParam
import vng.com.sdk.internal.core.domain.usecases.interfaces.RepositoryUseCase
import vng.com.sdk.internal.core.helper.Logger
import vng.com.sdk.internal.core.helper.Logger.LogLevel
import vng.com.sdk.internal.core.unwrap

class EventButtonUseCase(
    private val repository: EventButtonRepository
) : RepositoryUseCase<EventButtonRequest, EventButtonData, EventButtonDataUseCaseParam>(repository) {

    override val logTag: Logger.LogCategory
        get() = createLogCategory("EventButton", Logger.LogCategory.getEvent())
    override fun inject(component: DependencyComponent) = component.inject(this)

    /**
     * Nothing is checked here. The request is built straight from buttonID and data, so whatever
     * they hold reaches the repository as is.
     */
    override suspend fun validate(useCaseParam: EventButtonDataUseCaseParam): EventButtonRequest {
        log(LogLevel.DEBUG, "🧩 Validating EventButtonData params...")
        log(LogLevel.DEBUG, "📦 Param[useCaseParam]: ${useCaseParam.toJsonPretty()}")
        return EventButtonRequest(useCaseParam.buttonID, useCaseParam.data).also {
            log(LogLevel.INFO, "✅ Validation completed — using provided request: ${it.toJsonPretty()}")
        }
    }

    override suspend fun execute(request: EventButtonRequest): Resource<EventButtonData> {
        log(LogLevel.DEBUG, "🧩 Executing EventButtonData request...")
        log(LogLevel.DEBUG, "📦 Param[request]: ${request.toJsonPretty()}")

        // The repository's Resource is only inspected for logging below, and the same object is
        // returned on every path.
        val res = repository.execute(request)

        if (res is Resource.ResourceSuccess) {
            val value = res.unwrap()
            log(LogLevel.INFO, "✅ EventButtonData request succeeded — data: ${value.toJsonPretty()}")
        }

        // Error, failure and cancellation are each logged at ERROR level with the resource's
        // detail. Any other Resource subtype reaches only the final log line.
        if (res is Resource.ErrorResource) {
            log(LogLevel.ERROR, "❌ EventButtonData request failed: ${res.detail}")
        }

        if (res is Resource.FailureResource) {
            log(LogLevel.ERROR, "❌ EventButtonData request failed: ${res.detail}")
        }

        if (res is Resource.CancelledResource) {
            log(LogLevel.ERROR, "❌ EventButtonData request failed: ${res.detail}")
        }

        log(LogLevel.INFO, "🏁 Finished executing EventButtonData with result: $res")
        return res
    }
}
