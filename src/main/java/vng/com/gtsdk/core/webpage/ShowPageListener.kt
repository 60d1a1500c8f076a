/*
 * Old listener of a web page.
 */
package vng.com.gtsdk.core.webpage

import vng.com.gtsdk.core.model.UserInfo

interface ShowPageListener {
    fun onShow(success: Boolean)
    fun onClose()
    fun onLoginSuccess(userInfo: UserInfo)
}
