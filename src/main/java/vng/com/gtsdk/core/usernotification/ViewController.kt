/*
 * Old holder of the user notification page listener.
 */
package vng.com.gtsdk.core.usernotification

import vng.com.gtsdk.core.model.UserInfo

class ViewController {
    interface UserNotificationListener {
        fun onDisplay()
        fun onClose()
        fun onSaved()
        fun onError(error: String?)
        fun onLoginSuccess(userInfo: UserInfo)
        fun onLoginFailed(errorCode: Int, message: String)
    }
}
