/*
 * Receives what happens to the customer support page.
 */
package vng.com.sdk.core.interfaces

import vng.com.sdk.core.data.models.UserInfo

interface CustomerSupportListener {
    fun onDisplay()
    fun onClose()
    fun onError(error: String?)
    fun onLoginSuccess(userInfo: UserInfo)
    fun onLoginFailed(errorCode: Int, message: String)
}
