/*
 * Wraps a country lookup in a use case. buildRequest turns the caller's parameter into a
 * CountryRequest and records whether a forced refresh was asked for. execute fetches the result
 * from the repository and logs it by outcome, and buildTrackingParams reduces a success to a
 * country entry. The forceRefresh and status fields are written in buildRequest and read by
 * apiType and currentStatus, so those two show a forced refresh only after buildRequest has run.
 */
package vng.com.sdk.internal.core.domain.usecases

import javax.inject.Inject

import vng.com.sdk.internal.core.data.models.IPInfo
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.domain.repositories.BaseCountryRepository
import vng.com.sdk.internal.core.domain.requests.CountryRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.interfaces.CountryUseCaseBase
import vng.com.sdk.internal.core.domain.usecases.interfaces.CountryUseCaseParam
import vng.com.sdk.internal.core.enums.AnalyticsEvent
import vng.com.sdk.internal.core.helper.Logger2
import vng.com.sdk.internal.core.helper.extensions.toJsonString
import vng.com.sdk.internal.core.unwrap

internal class CountryUseCase
@Inject constructor(
    private val countryRepository: BaseCountryRepository
) : CountryUseCaseBase(countryRepository) {
    // Overwritten on every buildRequest call, so it holds the flag of the most recent request.
    private var forceRefresh = false
    // Starts as standard and switches to forced when a forced request arrives; each request sets
    // it again from its own flag, so it matches the most recent request.
    private var status: Logger2.LogCategory = Logger2.LogCategory.standard()
    override fun currentStatus(): Logger2.LogCategory {
        return status.combine(Logger2.LogCategory.useCase())
    }

    // A forced refresh reports no analytics event name, while a normal lookup reports the
    // country-detection event.
    override fun apiType(): AnalyticsEvent.AnalyticsEventName? {
        return if (forceRefresh) {
            null
        } else {
            AnalyticsEvent.AnalyticsEventName.SDK_API_DETECT_COUNTRY
        }
    }

    override fun inject(component: DependencyComponent) {
        component.inject(this)
    }

    override suspend fun buildRequest(useCaseParam: CountryUseCaseParam): CountryRequest {
        log(Logger2.LogLevel.DEBUG, "\ud83e\udde9 Validating Country params...")
        log(Logger2.LogLevel.DEBUG, "\ud83d\udce6 Param[useCaseParam]: ${useCaseParam.toJsonPretty()}")
        forceRefresh = useCaseParam.isForceRefresh()
        if (forceRefresh) {
            status = Logger2.LogCategory.forced()
        } else {
            status = Logger2.LogCategory.standard()
        }
        val request = CountryRequest(useCaseParam.query())
        log(Logger2.LogLevel.INFO, "\u2705 Validation completed \u2014 using provided request: ${request.toJsonPretty()}")
        return request
    }

    override suspend fun execute(request: CountryRequest): Resource<IPInfo> {
        log(Logger2.LogLevel.DEBUG, "\ud83e\udde9 Executing Country request...")
        log(Logger2.LogLevel.DEBUG, "\ud83d\udce6 Param[request]: ${request.toJsonPretty()}")
        val result = countryRepository.fetchCountry(request)
        // Each Resource variant is checked on its own: a success logs the unwrapped IPInfo, and
        // Error, Failure and Unexpected each log their error. The result is returned unchanged in
        // every case.
        if (result is Resource.Success) {
            val ipInfo = result.unwrap()
            log(Logger2.LogLevel.DEBUG, "\ud83c\udf0d Received Country result: ${ipInfo.toJsonPretty()}")
        }
        if (result is Resource.Error) {
            log(Logger2.LogLevel.ERROR, "\u274c Country execution failed: ${result.error()}")
        }
        if (result is Resource.Failure) {
            log(Logger2.LogLevel.ERROR, "\u274c Country execution failed: ${result.error()}")
        }
        if (result is Resource.Unexpected) {
            log(Logger2.LogLevel.ERROR, "\u274c Country execution failed: ${result.error()}")
        }
        log(Logger2.LogLevel.INFO, "\ud83c\udfc1 Finished executing with result: $result")
        return result
    }

    override suspend fun buildTrackingParams(result: Resource<IPInfo>): HashMap<String, Any>? {
        log(Logger2.LogLevel.DEBUG, "\ud83e\udde9 Building tracking params for Country...")
        log(Logger2.LogLevel.DEBUG, "\ud83d\udce6 Param[result]: $result")
        // Any result other than a success casts to null, so the method returns null rather than an
        // empty map.
        val countryResult = result as? Resource.Success<IPInfo>
        // A success yields a map with a single "country" entry taken from the IPInfo.
        val countryParam = countryResult?.let { hashMapOf<String, Any>("country" to it.data().country()) }
        log(Logger2.LogLevel.INFO, "\ud83c\udfc1 Finished executing with result: ${countryParam.toJsonString()}")
        return countryParam
    }
}
