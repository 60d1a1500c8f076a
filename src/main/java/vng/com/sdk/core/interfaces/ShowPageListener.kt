/*
 * Receives what happens to a web page the SDK shows. Two sets of callbacks are declared, and each
 * caller overrides only its own, so every method has a body: onShow, onClose and onLoginSuccess,
 * and onComplete and onError. The SDK calls onComplete and onError; their bodies pass the event on
 * to onClose and onShow(false), so a listener of the first set hears it too.
 */
package vng.com.sdk.core.interfaces

import vng.com.sdk.core.data.models.UserInfo

/**
 * Web page listener
 */
interface ShowPageListener {
    /**
     * Whether the page could be shown
     */
    fun onShow(success: Boolean) {}

    fun onClose() {}

    /**
     * The user logged in from the page
     */
    fun onLoginSuccess(userInfo: UserInfo) {}

    /**
     * The page was closed
     */
    fun onComplete() = onClose()

    /**
     * The page could not be shown or failed
     */
    fun onError(error: Error) = onShow(false)
}
