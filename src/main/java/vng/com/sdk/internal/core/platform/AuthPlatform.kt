/*
 * The sign-in platform the SDK creates and refreshes users through (GgAuthPlatform), and the
 * analytics payloads it forwards.
 */
package vng.com.sdk.internal.core.platform

import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.internal.core.domain.requests.ICreateUserRequest
import vng.com.sdk.internal.core.domain.requests.UpdateUserRequest
import vng.com.sdk.internal.core.domain.resources.Resource

interface AuthPlatform {
    suspend fun createUser(request: ICreateUserRequest): Resource<UserInfo>
    suspend fun updateUser(request: UpdateUserRequest): Resource<UserInfo>
    /** True when the user's session has to be refreshed. */
    suspend fun hasValidSession(userInfo: UserInfo): Boolean
    fun setChannelId(channelId: String?) {}
    fun setGlobalPayLoad(payload: HashMap<String, Any>) {}
    fun setGgAnalyticsPayLoad(eventName: String?, params: HashMap<String, Any?>?) {}
}
