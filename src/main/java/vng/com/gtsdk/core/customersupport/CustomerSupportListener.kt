/*
 * Old listener of the customer support page.
 */
package vng.com.gtsdk.core.customersupport

import vng.com.gtsdk.core.model.UserInfo

interface CustomerSupportListener {
    fun onDisplay()
    fun onClose()
    fun onError(error: String?)
    fun onLoginSuccess(userInfo: UserInfo)
    fun onLoginFailed(errorCode: Int, message: String)
}
