/*
 * Wraps the Apollo app inbox message fetch as a use case. It passes the caller's request straight
 * to ApolloAppInboxRepository and returns the repository's result as it is, without logging or
 * checks of its own.
 */
package vng.com.sdk.internal.core.domain.usecases

import vng.com.sdk.internal.core.data.models.ApolloAppInboxMessageData
import vng.com.sdk.internal.core.domain.repositories.ApolloAppInboxRepository
import vng.com.sdk.internal.core.domain.requests.ApolloAppInboxMessageRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.interfaces.ApolloAppInboxMessageUseCaseBase
import vng.com.sdk.internal.core.domain.usecases.interfaces.ApolloAppInboxMessageUseCaseParam
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.helper.Logger2.LogCategory

class ApolloAppInboxMessageUseCase(
    private val repository: ApolloAppInboxRepository
) : ApolloAppInboxMessageUseCaseBase(repository) {

    override val type get() = LogTagFactory.create("GetMessages", LogCategory.Default.getMessages)

    override fun inject(component: DependencyComponent) {
        component.inject(this)
    }

    override suspend fun execute(request: ApolloAppInboxMessageRequest): Resource<ApolloAppInboxMessageData> {
        return repository.execute(request)
    }

    /**
     * The param already carries a complete ApolloAppInboxMessageRequest, so this returns it
     * unchanged and never throws.
     */
    override suspend fun validateParams(useCaseParam: ApolloAppInboxMessageUseCaseParam): ApolloAppInboxMessageRequest {
        return useCaseParam.request
    }
}
