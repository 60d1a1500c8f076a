/*
 * Receives what happens to the user notification page. Two sets of callbacks are declared, and
 * each caller overrides only its own, so every method has a body: onDisplay, onClose, onSaved,
 * onError(String?), onLoginSuccess and onLoginFailed, and onComplete and onError(Error). The SDK
 * calls onComplete and onError(Error); their bodies pass the event on to onClose and
 * onError(String?), so a listener of the first set hears it too.
 */
package vng.com.sdk.core.interfaces

import vng.com.sdk.core.data.models.UserInfo

/**
 * User notification page listener
 */
interface UserNotificationListener {
    fun onDisplay() {}

    fun onClose() {}

    /**
     * The user saved the page's form
     */
    fun onSaved() {}

    fun onError(error: String?) {}

    /**
     * The user logged in from the page
     */
    fun onLoginSuccess(userInfo: UserInfo) {}

    fun onLoginFailed(errorCode: Int, message: String) {}

    /**
     * The page was closed
     */
    fun onComplete() = onClose()

    /**
     * The page could not be shown or failed
     */
    fun onError(error: Error) = onError(error.message)
}
