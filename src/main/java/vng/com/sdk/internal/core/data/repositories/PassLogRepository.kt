/*
 * Fetches the pass log through one injected executor and wraps each call in the shared retry
 * helper. The executor is also handed to the lifecycle base class so that cancelAll and onDestroy
 * reach it.
 */
package vng.com.sdk.internal.core.data.repositories

import javax.inject.Inject
import vng.com.sdk.internal.core.data.DataExecutor
import vng.com.sdk.internal.core.di.components.AppComponent
import vng.com.sdk.internal.core.domain.remote.executors.PassLogExecutor
import vng.com.sdk.internal.core.domain.requests.PassLogRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.helper.extensions.retryUntil

internal class PassLogRepository : vng.com.sdk.internal.core.domain.repositories.PassLogRepository() {
    @Inject lateinit var passLogExecutor: PassLogExecutor

    override fun getExecutors(): ArrayList<DataExecutor<*, *>> = arrayListOf(passLogExecutor)

    override fun inject(component: AppComponent) = component.inject(this)

    /**
     * The bound of 600000 ms is ten minutes. The predicate is true for any result that is not
     * Resource.Success, such as Resource.Error.
     */
    override suspend fun fetchPassLog(request: PassLogRequest) =
        retryUntil(
            maxTimeInMillis = 600000L,
            predicate = { it !is Resource.Success }
        ) { passLogExecutor.execute(request) }
}
