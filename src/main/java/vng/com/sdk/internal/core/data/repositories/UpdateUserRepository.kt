/*
 * Updates the user by delegating straight to the injected AuthPlatform rather than to a data
 * executor.
 */
package vng.com.sdk.internal.core.data.repositories

import javax.inject.Inject
import vng.com.sdk.internal.core.data.DataExecutor
import vng.com.sdk.internal.core.di.components.AppComponent
import vng.com.sdk.internal.core.domain.requests.UpdateUserRequest
import vng.com.sdk.internal.core.platform.AuthPlatform

internal class UpdateUserRepository : vng.com.sdk.internal.core.domain.repositories.UpdateUserFromSocialRepository() {
    @Inject lateinit var iPlatform: AuthPlatform

    /**
     * With an empty list, the base class's cancelAll and onDestroy have no executor to stop for
     * this repository.
     */
    override fun getExecutors() = arrayListOf<DataExecutor<*, *>>()

    override fun inject(component: AppComponent) = component.inject(this)

    override suspend fun updateUser(request: UpdateUserRequest) = iPlatform.updateUser(request)
}
