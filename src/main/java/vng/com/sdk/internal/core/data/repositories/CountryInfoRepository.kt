/*
 * Resolves country info cache-first: a successful local lookup is returned at once, otherwise the
 * remote executor is tried under retryWithTimeout and a successful remote IPInfo is written back
 * through the local executor. The same local executor both reads (given a CountryRequest) and
 * stores (given IPInfo), so later calls can be served locally.
 */
package vng.com.sdk.internal.core.data.repositories

import javax.inject.Inject
import vng.com.sdk.internal.core.data.DataExecutor
import vng.com.sdk.internal.core.data.models.IPInfo
import vng.com.sdk.internal.core.di.components.AppComponent
import vng.com.sdk.internal.core.domain.local.CountryLocalExecutor
import vng.com.sdk.internal.core.domain.remote.executors.CountryExecutor
import vng.com.sdk.internal.core.domain.repositories.BaseCountryRepository
import vng.com.sdk.internal.core.domain.requests.CountryRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.helper.extensions.retryWithTimeout
import vng.com.sdk.internal.core.unwrapData

internal class CountryInfoRepository : BaseCountryRepository() {
    @Inject
    lateinit var getCountryLocalExecutor: CountryLocalExecutor
    @Inject
    lateinit var getCountryExecutor: CountryExecutor
    /**
     * Built anew on each read, with the remote executor listed first, then the local one.
     */
    override val dataSources: ArrayList<DataExecutor<*, *>>
        get() = arrayListOf(getCountryExecutor, getCountryLocalExecutor)

    override fun inject(component: AppComponent) {
        component.inject(this)
    }

    override suspend fun fetchCountryInfo(request: CountryRequest): Resource<IPInfo> {
        var result: Resource<IPInfo>
        // A locally stored result is returned without a remote call
        val localResult =
            getCountryLocalExecutor.execute(request)
        if (localResult is Resource.ResourceSuccess) {
            return localResult
        }
        // Runs only on a local miss; any resource that is not ResourceSuccess marks an attempt as
        // failed, with maxRetries set to 3.
        result = retryWithTimeout(
            maxRetries = 3,
            isFailure = { resource -> resource !is Resource.ResourceSuccess }
        ) {
            val remoteResult = getCountryExecutor.execute(request)
            remoteResult

        }
        if (result is Resource.ResourceSuccess) {
            val ipinfo = result.unwrapData()
            // Only a success is stored, so a failed fetch leaves the local store untouched.
            getCountryLocalExecutor.execute(ipinfo)
        }
        return result
    }

}
