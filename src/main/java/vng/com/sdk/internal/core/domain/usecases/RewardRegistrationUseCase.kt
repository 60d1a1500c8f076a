/*
 * Runs a reward registration through RewardRegistrationRepository, which yields a String Resource.
 * validateParams copies gameInfo, params and gameConfig from the caller's param into a
 * RewardRegistrationRequest. It rejects nothing and dumps both objects with toJsonPretty. execute
 * hands that request to the repository, logs one line for the outcome, and returns the Resource
 * exactly as received.
 */
package vng.com.sdk.internal.core.domain.usecases

import vng.com.sdk.internal.core.domain.repositories.RewardRegistrationRepository
import vng.com.sdk.internal.core.domain.requests.RewardRegistrationRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.interfaces.RewardRegistrationUseCaseBase
import vng.com.sdk.internal.core.domain.usecases.interfaces.RewardRegistrationUseCaseParam
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.helper.Logger2.Level.DEBUG
import vng.com.sdk.internal.core.helper.Logger2.Level.ERROR
import vng.com.sdk.internal.core.helper.Logger2.Level.INFO
import vng.com.sdk.internal.core.helper.Logger2.LogCategory
import vng.com.sdk.internal.core.unwrap

class RewardRegistrationUseCase(
    private val repository: RewardRegistrationRepository
) : RewardRegistrationUseCaseBase(repository) {

    override val type get() = LogTagFactory.create("RewardRegistration", LogCategory.Default.rewardRegistration)

    override fun inject(component: DependencyComponent) {
        component.inject(this)
    }

    /**
     * Unlike a checking step, this never throws. Whatever the param holds, including its
     * gameConfig, goes into the request as given.
     */
    override suspend fun validateParams(useCaseParam: RewardRegistrationUseCaseParam): RewardRegistrationRequest {
        log(DEBUG, "🧩 Validating RewardRegistration params...")
        // Both the param and the request are logged in full here, not as selected fields.
        log(DEBUG, "📦 Param[useCaseParam]: ${useCaseParam.toJsonPretty()}")

        val request = RewardRegistrationRequest(
            gameInfo = useCaseParam.gameInfo,
            params = useCaseParam.params,
            gameConfig = useCaseParam.gameConfig
        )
        log(INFO, "✅ Validation completed — using provided request: ${request.toJsonPretty()}")

        return request
    }

    override suspend fun execute(request: RewardRegistrationRequest): Resource<String> {
        log(DEBUG, "🧩 Executing RewardRegistration request...")
        log(DEBUG, "📦 Param[request]: ${request.toJsonPretty()}")

        // The outcome checks below only log. Error, Failure and Cancelled all log their error at
        // ERROR level, and Success logs a fixed message without its String value.
        val result = repository.execute(request)
        if (result is Resource.Success) {
            val reward = result.unwrap()
            log(INFO, "✅ Reward registration executed successfully")
        }
        if (result is Resource.Error) {
            val errorDetail = result.error
            log(ERROR, "❌ Reward registration execution failed: $errorDetail")
        }
        if (result is Resource.Failure) {
            val errorDetail = result.error
            log(ERROR, "❌ Reward registration execution failed: $errorDetail")
        }
        if (result is Resource.Cancelled) {
            val errorDetail = result.error
            log(ERROR, "❌ Reward registration execution failed: $errorDetail")
        }

        // This is reached for every outcome, so it is the one line that always records the full
        // result.
        log(INFO, "🏁 Finished executing RewardRegistration with result: $result")
        return result
    }
}
