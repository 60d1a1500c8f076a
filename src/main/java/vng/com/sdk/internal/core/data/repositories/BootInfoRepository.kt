/*
 * Fetches boot info by asking the remote executor first and falling back to the local executor
 * inside each retry attempt, then logs a successful result as JSON. Both executors are injected
 * from AppComponent through inject, which must run before dataSources or any fetch is used, since
 * the lateinit fields are otherwise unset. saveBootInfo writes data only through the local
 * executor.
 */
package vng.com.sdk.internal.core.data.repositories

import javax.inject.Inject
import vng.com.sdk.internal.core.data.DataExecutor
import vng.com.sdk.internal.core.data.models.BootInfo
import vng.com.sdk.internal.core.data.models.ModelInfoImpl
import vng.com.sdk.internal.core.di.components.AppComponent
import vng.com.sdk.internal.core.domain.local.BootInfoLocalExecutor
import vng.com.sdk.internal.core.domain.remote.executors.BootInfoExecutor
import vng.com.sdk.internal.core.domain.repositories.BaseBootRepository
import vng.com.sdk.internal.core.domain.requests.BootRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.helper.Logger2
import vng.com.sdk.internal.core.helper.extensions.retryWithTimeout
import vng.com.sdk.internal.core.unwrapData

internal class BootInfoRepository : BaseBootRepository() {
    @Inject
    lateinit var bootInfoLocalExecutor: BootInfoLocalExecutor
    @Inject
    lateinit var bootInfoExecutor: BootInfoExecutor
    /**
     * Built anew on each read, listing the local executor before the remote one.
     */
    override val dataSources: ArrayList<DataExecutor<*, *>>
        get() = arrayListOf(bootInfoLocalExecutor, bootInfoExecutor)

    override fun inject(component: AppComponent) {
        component.inject(this)
    }

    override suspend fun fetchBootInfo(request: BootRequest): Resource<BootInfo> {
        // Each attempt yields a Resource; an attempt counts as failed unless it is a
        // ResourceSuccess, and at most 3 retries are allowed.
        var result = retryWithTimeout(
            maxRetries = 3,
            isFailure = { resource -> resource !is Resource.ResourceSuccess }
        ) {
            val remoteResult = bootInfoExecutor.execute(request)
            if (remoteResult is Resource.ResourceSuccess<*>) {
                remoteResult
            } else {
                // Remote call failed: fall back to the locally stored boot info
                val localResult = bootInfoLocalExecutor.execute(request)
                if (localResult is Resource.ResourceSuccess<*>) {
                    // The success payload is cast to BootInfo so setFromCache(true) can be called
                    // on it before it is returned.
                    val impl = localResult.unwrapData() as BootInfo
                    impl.setFromCache(true)
                }
                localResult
            }

        }
        if (result is Resource.ResourceSuccess) {
            val bootInfo = result.unwrapData() as ModelInfoImpl
            Logger2.log(Logger2.LogTag.core, "Boot info retrieved: ${bootInfo.toJson()}")
        }
        return result
    }

    override suspend fun saveBootInfo(data: BootInfo) {
        bootInfoLocalExecutor.execute(data)
    }
}
