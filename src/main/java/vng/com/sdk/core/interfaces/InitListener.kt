/*
 * Receives the end of PASS.init.
 */
package vng.com.sdk.core.interfaces

interface InitListener {
    fun onComplete()
    fun onFail(code: Int, message: String)
}
