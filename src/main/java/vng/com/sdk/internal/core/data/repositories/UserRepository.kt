/*
 * Creates users by delegating straight to the injected AuthPlatform, returning its Resource
 * unchanged. It declares no data sources, so its dataSources list is always empty, and inject must
 * run before createUser so that iPlatform is set.
 */
package vng.com.sdk.internal.core.data.repositories

import javax.inject.Inject
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.internal.core.data.DataExecutor
import vng.com.sdk.internal.core.di.components.AppComponent
import vng.com.sdk.internal.core.domain.repositories.BaseUserRepository
import vng.com.sdk.internal.core.domain.requests.ICreateUserRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.platform.AuthPlatform

internal class UserRepository : BaseUserRepository() {
    @Inject
    lateinit var iPlatform: AuthPlatform
    override val dataSources: ArrayList<DataExecutor<*, *>>
        get() = arrayListOf()

    override fun inject(component: AppComponent) {
        component.inject(this)
    }

    override suspend fun createUser(request: ICreateUserRequest): Resource<out UserInfo> {
        return iPlatform.createUser(request)
    }


}
