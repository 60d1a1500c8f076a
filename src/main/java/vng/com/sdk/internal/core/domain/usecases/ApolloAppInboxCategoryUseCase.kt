/*
 * Fetches app inbox categories by passing the caller's request straight through. validateParam
 * does no checks: it logs and returns whatever the param supplies. execute hands that request to
 * the repository and returns its Resource unchanged, without catching errors. The repository is
 * also passed to the base class. Logs go to a "Category" sub-category under the apollo category.
 */
package vng.com.sdk.internal.core.domain.usecases

import vng.com.sdk.internal.core.data.models.ApolloAppInboxCategoryData
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.domain.repositories.ApolloAppInboxCategoryRepository
import vng.com.sdk.internal.core.domain.requests.ApolloAppInboxCategoryRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.interfaces.ApolloAppInboxCategoryUseCaseBase
import vng.com.sdk.internal.core.domain.usecases.interfaces.ApolloAppInboxCategoryUseCaseParam
import vng.com.sdk.internal.core.helper.Logger2.LogCategory
import vng.com.sdk.internal.core.helper.Logger2.LogLevel

internal class ApolloAppInboxCategoryUseCase(
    private val repository: ApolloAppInboxCategoryRepository

) : ApolloAppInboxCategoryUseCaseBase(repository) {

    /**
     * The getter calls create on every access rather than caching a category.
     */
    override val logCategory: LogCategory
        get() = create(
            "Category",
            baseCategory = LogCategory.apollo
        )

    override fun inject(component: DependencyComponent) = component.inject(this)

    override suspend fun validateParam(useCaseParam: ApolloAppInboxCategoryUseCaseParam): ApolloAppInboxCategoryRequest {
        log(LogLevel.DEBUG, "\ud83e\udde9 Validating ApolloAppInboxCategory params...")
        log(LogLevel.DEBUG, "\ud83d\udce6 Param[useCaseParam]: ${useCaseParam.toJson()}")

        val request = useCaseParam.request()

        log(LogLevel.INFO, "\u2705 Validation completed \u2014 using provided request: ${request.toJson()}")
        return request
    }

    override suspend fun execute(
        request: ApolloAppInboxCategoryRequest
    ): Resource<List<ApolloAppInboxCategoryData>> {
        log(LogLevel.DEBUG, "\ud83e\udde9 Executing ApolloAppInboxCategory request...")
        log(LogLevel.DEBUG, "\ud83d\udce6 Param[request]: ${request.toJson()}")

        // Success and error states come entirely from the repository, and no exception is caught
        // here.
        return repository.execute(request)
    }
}
