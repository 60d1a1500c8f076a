/*
 * Receives the deep link of an in-app message the user acted on.
 */
package vng.com.sdk.core.interfaces

/**
 * In-app message deep link listener
 */
interface VGSDKInAppMessageDeepLinkListener {
    fun onDeepLink(deepLink: String)
}
