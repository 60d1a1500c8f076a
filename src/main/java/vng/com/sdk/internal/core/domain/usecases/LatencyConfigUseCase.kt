/*
 * Builds a ConfigTimeRequest from a LatencyConfigUseCaseParam and fetches the latency
 * configuration through SdkRepository. buildRequest copies configKey into the request. execute
 * passes that request to fetchLatencyConfig. It logs the outcome by Resource subtype but does not
 * change it, so callers get exactly what the repository produced.
 */
package vng.com.sdk.internal.core.domain.usecases

import vng.com.sdk.internal.core.ResultUnwrapper
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.domain.remote.responses.ConfigTimeResponse
import vng.com.sdk.internal.core.domain.repositories.SdkRepository
import vng.com.sdk.internal.core.domain.requests.ConfigTimeRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.interfaces.LatencyConfigUseCaseParam
import vng.com.sdk.internal.core.domain.usecases.interfaces.LatencyConfigUseCaseBase
import vng.com.sdk.internal.core.helper.Logger2

/**
 * The repository is kept as a private property as well as handed to LatencyConfigUseCaseBase, so that
 * execute can call fetchLatencyConfig on it directly.
 */
internal class LatencyConfigUseCase(private val repository: SdkRepository) : LatencyConfigUseCaseBase(repository) {

    /**
     * A getter, so the category is rebuilt on every access, under the Default log category.
     */
    override val tag: Logger2.LogCategory
        get() = useCaseLogCategory("LatencyConfig", Logger2.LogCategory.Default)

    override fun injectInto(component: DependencyComponent) {
        // Injection goes through an overload typed to this concrete class.
        component.inject(this)
    }

    override suspend fun buildRequest(useCaseParam: LatencyConfigUseCaseParam): ConfigTimeRequest {
        val level = Logger2.LogLevel.DEBUG
        log(level, "\ud83e\udde9 Validating LatencyConfig params...")
        log(level, "\ud83d\udce6 Param[useCaseParam]: ${useCaseParam.toJsonPretty()}")
        // Nothing is checked despite the log wording: configKey is copied as given, and `also`
        // logs and then returns the same request object.
        return ConfigTimeRequest(useCaseParam.configKey).also {
            log(
                Logger2.LogLevel.INFO,
                "\u2705 Validation completed \u2014 using provided request: ${it.toJsonPretty()}"
            )
        }
    }

    override suspend fun execute(request: ConfigTimeRequest): Resource<ConfigTimeResponse> {
        val level = Logger2.LogLevel.DEBUG
        log(level, "\ud83e\udde9 Executing LatencyConfig request...")
        log(level, "\ud83d\udce6 Param[request]: ${request.toJsonPretty()}")
        // `also` returns the repository's Resource unchanged, so the branch logging below is
        // purely a side effect.
        return repository.fetchLatencyConfig(request).also { res ->
            when (res) {
                is Resource.ResourceSuccess<ConfigTimeResponse> -> {
                    // The value returned by unwrap is discarded, and the success message is logged
                    // only after this call returns.
                    ResultUnwrapper.unwrap(res)
                    log(Logger2.LogLevel.INFO, "\u2705 Latency config executed successfully")
                }
                is Resource.ErrorResource<*> ->
                    log(Logger2.LogLevel.ERROR, "\u274c Latency config execution failed: ${res.error}")
                is Resource.FailureResource<*> ->
                    log(Logger2.LogLevel.ERROR, "\u274c Latency config execution failed: ${res.error}")
                is Resource.CancelledResource<*> ->
                    log(Logger2.LogLevel.ERROR, "\u274c Latency config execution failed: ${res.error}")
                else -> Unit
            }
            // Runs for every branch, including results that match none of the listed subtypes.
            log(Logger2.LogLevel.INFO, "\ud83c\udfc1 Finished executing LatencyConfig with result: $res")
        }
    }
}
