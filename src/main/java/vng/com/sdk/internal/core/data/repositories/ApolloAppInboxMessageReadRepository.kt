/*
 * Marks an app inbox message as read by handing the request to one injected executor and returning
 * its result as it is, with no retry.
 */
package vng.com.sdk.internal.core.data.repositories

import javax.inject.Inject
import vng.com.sdk.internal.core.data.DataExecutor
import vng.com.sdk.internal.core.di.components.AppComponent
import vng.com.sdk.internal.core.domain.remote.executors.ApolloAppInboxMessageReadExecutor
import vng.com.sdk.internal.core.domain.requests.ApolloAppInboxMessageReadRequest

internal class ApolloAppInboxMessageReadRepository :
    vng.com.sdk.internal.core.domain.repositories.ApolloAppInboxMessageReadRepository() {
    /**
     * This is set during the base class init through inject, before getExecutors reads it into the
     * cancel and destroy list.
     */
    @Inject lateinit var executor: ApolloAppInboxMessageReadExecutor

    override fun getExecutors(): ArrayList<DataExecutor<*, *>> = arrayListOf(executor)

    override fun inject(component: AppComponent) = component.inject(this)

    override suspend fun markAppInboxMessageRead(
        request: ApolloAppInboxMessageReadRequest
    ) = executor.execute(request)
}
