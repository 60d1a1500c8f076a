/*
 * Receives the result of a login.
 */
package vng.com.sdk.core.interfaces

import vng.com.sdk.core.data.models.UserInfo

/**
 * Login result listener
 */
interface LoginListener {
    fun onSuccess(userInfo: UserInfo)

    fun onFail(error: Error)
}
