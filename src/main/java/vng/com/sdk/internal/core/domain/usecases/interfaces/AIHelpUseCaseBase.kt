/*
 * The base of the customer-support use case (see Bases.kt).
 */
package vng.com.sdk.internal.core.domain.usecases.interfaces

import vng.com.sdk.internal.core.domain.requests.AIHelpRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.helper.Logger2.LogCategory

/**
 * Makes all three CoreUseCase mappings final. A subclass therefore supplies only logCategory,
 * validateParam and execute, and has no other way to change the log category, the request building
 * or the run. The result is a String.
 */
abstract class AIHelpUseCaseBase : InjectedUseCase<AIHelpUseCaseParam<AIHelpRequest>, AIHelpRequest, String>() {
    abstract val logCategory: LogCategory
    abstract suspend fun validateParam(useCaseParam: AIHelpUseCaseParam<AIHelpRequest>): AIHelpRequest
    abstract suspend fun execute(request: AIHelpRequest): Resource<String>
    final override fun coreCategory() = logCategory
    final override suspend fun prepare(param: AIHelpUseCaseParam<AIHelpRequest>) = validateParam(param)
    final override suspend fun perform(request: AIHelpRequest) = execute(request)
}
