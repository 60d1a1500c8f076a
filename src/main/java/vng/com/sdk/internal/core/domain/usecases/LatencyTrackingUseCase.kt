/*
 * Builds a LatencyTrackingRequest from a LatencyTrackingUseCaseParam and reports it through
 * SdkRepository.trackLatency. buildRequest copies cdt, latency and sd into the request with no
 * changes. execute forwards the request and logs the outcome by Resource subtype. It returns the
 * repository's Resource<String> exactly as received.
 */
package vng.com.sdk.internal.core.domain.usecases

import vng.com.sdk.internal.core.ResultUnwrapper
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.domain.repositories.SdkRepository
import vng.com.sdk.internal.core.domain.requests.LatencyTrackingRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.interfaces.LatencyTrackingUseCaseParam
import vng.com.sdk.internal.core.domain.usecases.interfaces.TrackingUseCaseBase
import vng.com.sdk.internal.core.helper.Logger2

/**
 * Unlike the config use case, this one extends TrackingUseCaseBase and keeps its own reference to
 * the repository for trackLatency.
 */
internal class LatencyTrackingUseCase(private val repository: SdkRepository) : TrackingUseCaseBase(repository) {

    /**
     * Logged under the Tracking category rather than Default, and rebuilt on each access.
     */
    override val tag: Logger2.LogCategory
        get() = useCaseLogCategory("LatencyTracking", Logger2.LogCategory.Tracking)

    override fun injectInto(component: DependencyComponent) {
        component.inject(this)
    }

    override suspend fun buildRequest(useCaseParam: LatencyTrackingUseCaseParam): LatencyTrackingRequest {
        val level = Logger2.LogLevel.DEBUG
        log(level, "\ud83e\udde9 Validating LatencyTracking params...")
        log(level, "\ud83d\udce6 Param[useCaseParam]: ${useCaseParam.toJsonPretty()}")
        // The three fields are copied one-to-one with no checks, so any value in the param reaches
        // the request.
        return LatencyTrackingRequest(
            cdt = useCaseParam.cdt,
            latency = useCaseParam.latency,
            sd = useCaseParam.sd
        ).also {
            log(
                Logger2.LogLevel.INFO,
                "\u2705 Validation completed \u2014 using provided request: ${it.toJsonPretty()}"
            )
        }
    }

    override suspend fun execute(request: LatencyTrackingRequest): Resource<String> {
        val level = Logger2.LogLevel.DEBUG
        log(level, "\ud83e\udde9 Executing LatencyTracking request...")
        log(level, "\ud83d\udce6 Param[request]: ${request.toJsonPretty()}")
        // `also` hands back the repository result untouched, and the when block only chooses a log
        // message.
        return repository.trackLatency(request).also { res ->
            when (res) {
                is Resource.ResourceSuccess<String> -> {
                    // The value returned by unwrap is ignored, and the success message follows
                    // only once this call returns.
                    ResultUnwrapper.unwrap(res)
                    log(Logger2.LogLevel.INFO, "\u2705 Latency tracking executed successfully")
                }
                is Resource.ErrorResource<*> ->
                    log(Logger2.LogLevel.ERROR, "\u274c Latency tracking execution failed: ${res.error}")
                is Resource.FailureResource<*> ->
                    log(Logger2.LogLevel.ERROR, "\u274c Latency tracking execution failed: ${res.error}")
                is Resource.CancelledResource<*> ->
                    log(Logger2.LogLevel.ERROR, "\u274c Latency tracking execution failed: ${res.error}")
            }
            // Logged after any branch, or after none if the result matches no listed subtype.
            log(Logger2.LogLevel.INFO, "\ud83c\udfc1 Finished executing LatencyTracking with result: $res")
        }
    }
}
