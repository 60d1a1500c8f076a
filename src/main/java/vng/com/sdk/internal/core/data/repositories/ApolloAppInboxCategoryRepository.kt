/*
 * Fetches app inbox categories by passing the request unchanged to one injected executor and
 * returning its result with no retry.
 */
package vng.com.sdk.internal.core.data.repositories

import javax.inject.Inject
import vng.com.sdk.internal.core.data.DataExecutor
import vng.com.sdk.internal.core.di.components.AppComponent
import vng.com.sdk.internal.core.domain.remote.executors.ApolloAppInboxCategoryExecutor
import vng.com.sdk.internal.core.domain.requests.ApolloAppInboxCategoryRequest

internal class ApolloAppInboxCategoryRepository :
    vng.com.sdk.internal.core.domain.repositories.ApolloAppInboxCategoryRepository() {
    @Inject lateinit var executor: ApolloAppInboxCategoryExecutor

    /**
     * Returning the executor here is what lets cancelAll and onDestroy in the base class stop a
     * fetch that is still in flight.
     */
    override fun getExecutors(): ArrayList<DataExecutor<*, *>> = arrayListOf(executor)

    override fun inject(component: AppComponent) = component.inject(this)

    override suspend fun fetchAppInboxCategories(request: ApolloAppInboxCategoryRequest) =
        executor.execute(request)
}
