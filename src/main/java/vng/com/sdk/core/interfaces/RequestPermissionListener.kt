/*
 * Receives the result of PASS.requestPermission.
 */
package vng.com.sdk.core.interfaces

interface RequestPermissionListener {
    fun onSuccess()
    fun onFailed(errorCode: Int, message: String)
}
