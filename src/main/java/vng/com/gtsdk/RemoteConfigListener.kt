/*
 * Old listener of GTSDK.shared.fetchConfig.
 */
package vng.com.gtsdk

interface RemoteConfigListener {
    fun onSuccess()
    fun onFailed(errorCode: Int, message: String)
}
