/*
 * Receives the result of PASS.fetchConfig.
 */
package vng.com.sdk.core.interfaces

interface FetchConfigListener {
    fun onSuccess()
    fun onFailed(errorCode: Int, message: String)
}
