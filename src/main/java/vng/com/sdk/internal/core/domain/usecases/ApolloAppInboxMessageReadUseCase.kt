/*
 * Marks an app inbox message as read by forwarding the caller's request, unchecked, to the
 * repository and returning its Resource as-is. Logs use a "MarkRead" sub-category under apollo,
 * but none of the methods here writes a log entry itself.
 */
package vng.com.sdk.internal.core.domain.usecases

import vng.com.sdk.internal.core.data.models.ApolloAppInboxMessageReadData
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.domain.repositories.ApolloAppInboxMessageReadRepository
import vng.com.sdk.internal.core.domain.requests.ApolloAppInboxMessageReadRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.interfaces.ApolloAppInboxMessageReadUseCaseBase
import vng.com.sdk.internal.core.domain.usecases.interfaces.ApolloAppInboxMessageReadUseCaseParam
import vng.com.sdk.internal.core.helper.Logger2.LogCategory

internal class ApolloAppInboxMessageReadUseCase(
    private val repository: ApolloAppInboxMessageReadRepository
) : ApolloAppInboxMessageReadUseCaseBase(repository) {

    override val logCategory: LogCategory
        get() = create(
            "MarkRead",
            baseCategory = LogCategory.apollo
        )

    override fun inject(component: DependencyComponent) = component.inject(this)

    /**
     * Validation is an identity step: the request from the param is used exactly as given.
     */
    override suspend fun validateParam(useCaseParam: ApolloAppInboxMessageReadUseCaseParam): ApolloAppInboxMessageReadRequest =
        useCaseParam.request()

    override suspend fun execute(
        request: ApolloAppInboxMessageReadRequest
    ): Resource<ApolloAppInboxMessageReadData> {
        // Exceptions from the repository are not caught here and reach the caller.
        return repository.execute(request)
    }
}
