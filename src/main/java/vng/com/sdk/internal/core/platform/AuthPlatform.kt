/*
 * The sign-in platform the SDK creates and refreshes users through (GgAuthPlatform), and the
 * analytics payloads it forwards.
 */
package vng.com.sdk.internal.core.platform

import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.internal.core.data.models.ErrorDetail
import vng.com.sdk.internal.core.domain.requests.ICreateUserRequest
import vng.com.sdk.internal.core.domain.requests.UpdateUserRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.enums.ErrorCode

interface AuthPlatform {
    suspend fun createUser(request: ICreateUserRequest): Resource<UserInfo>
    suspend fun updateUser(request: UpdateUserRequest): Resource<UserInfo>
    /** True when the user's session has to be refreshed. */
    suspend fun hasValidSession(userInfo: UserInfo): Boolean
    fun setChannelId(channelId: String?) {}
    fun setGlobalPayLoad(payload: HashMap<String, Any>) {}
    fun setGgAnalyticsPayLoad(eventName: String?, params: HashMap<String, Any?>?) {}
}

/** The platform while the sign-in SDK is not in the build: no user can be signed in. */
class UnavailableAuthPlatform : AuthPlatform {
    private fun <T> unavailable(): Resource<T> =
        Resource.Failure(ErrorDetail(ErrorCode.NOCODE, "Sign-in platform not available"))

    override suspend fun createUser(request: ICreateUserRequest): Resource<UserInfo> = unavailable()
    override suspend fun updateUser(request: UpdateUserRequest): Resource<UserInfo> = unavailable()
    override suspend fun hasValidSession(userInfo: UserInfo): Boolean = false
}
