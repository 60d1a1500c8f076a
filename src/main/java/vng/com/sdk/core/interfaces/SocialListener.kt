/*
 * Receives the outcome of a social action, with the value of type T it gives on success.
 */
package vng.com.sdk.core.interfaces

/**
 * Social action listener
 */
interface SocialListener<T> {
    fun onSuccess(data: T)

    fun onFail(reason: String)

    fun onCancel()
}
