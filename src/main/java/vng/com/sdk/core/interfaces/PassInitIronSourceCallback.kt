/*
 * Told how the ad SDK's start went.
 */
package vng.com.sdk.core.interfaces

interface PassInitIronSourceCallback {
    fun onComplete()

    fun onFail()
}
