/*
 * Receives the result of PASS.initIronSource.
 */
package vng.com.sdk.core.interfaces

interface InitIronSourceCallback {
    fun onInitSuccessful()
    fun onInitFailed(errorCode: Int, message: String)
}
