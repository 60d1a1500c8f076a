/*
 * Sends policy-acceptance tracking through one injected executor wrapped in the shared retry
 * helper, and registers that executor with the lifecycle base class.
 */
package vng.com.sdk.internal.core.data.repositories

import javax.inject.Inject
import vng.com.sdk.internal.core.data.DataExecutor
import vng.com.sdk.internal.core.di.components.AppComponent
import vng.com.sdk.internal.core.domain.remote.executors.AcceptPolicyTrackingExecutor
import vng.com.sdk.internal.core.domain.requests.AcceptPolicyTrackingRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.helper.extensions.retryUntil

internal class AcceptPolicyTrackingRepository : vng.com.sdk.internal.core.domain.repositories.AcceptPolicyTrackingRepositoryBase() {
    @Inject lateinit var acceptPolicyTrackingExecutor: AcceptPolicyTrackingExecutor

    override fun getExecutors(): ArrayList<DataExecutor<*, *>> = arrayListOf(acceptPolicyTrackingExecutor)

    override fun inject(component: AppComponent) = component.inject(this)

    /**
     * This follows the same pattern as the pass log fetch, but with a 10000 ms bound: ten seconds
     * instead of ten minutes. The predicate is true for every result that is not Resource.Success.
     */
    override suspend fun trackAcceptPolicy(request: AcceptPolicyTrackingRequest) =
        retryUntil(
            maxTimeInMillis = 10000L,
            predicate = { it !is Resource.Success }
        ) { acceptPolicyTrackingExecutor.execute(request) }
}
