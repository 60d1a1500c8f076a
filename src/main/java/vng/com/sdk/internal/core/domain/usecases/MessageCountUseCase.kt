/*
 * Passes a message-count request straight to the repository. validate returns the request already
 * held by the parameter, and execute forwards it to getMessageCount and returns that Resource as
 * it came. It adds no logging of its own, unlike the other use cases here.
 */
package vng.com.sdk.internal.core.domain.usecases

import vng.com.sdk.internal.core.data.models.ApolloMessageCountData
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.domain.repositories.MessageCountRepository
import vng.com.sdk.internal.core.domain.requests.ApolloMessageCountRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.interfaces.ApolloMessageCountUseCaseParam
import vng.com.sdk.internal.core.domain.usecases.interfaces.MessageCountUseCaseBase
import vng.com.sdk.internal.core.helper.Logger2.LogCategory

class MessageCountUseCase(private val repository: MessageCountRepository) : MessageCountUseCaseBase(repository) {
    override fun getLogTag(): LogCategory {
        return LogTagFactory.create("MessageCount", LogCategory.messageCount())
    }

    override fun inject(component: DependencyComponent) {
        component.inject(this)
    }

    /**
     * No checks run here, so the request reaches execute exactly as the caller built it.
     */
    override suspend fun validate(useCaseParam: ApolloMessageCountUseCaseParam): ApolloMessageCountRequest {
        return useCaseParam.request

    }

    override suspend fun execute(request: ApolloMessageCountRequest): Resource<ApolloMessageCountData> {
        return repository.getMessageCount(request)
    }
}
