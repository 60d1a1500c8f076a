/*
 * Receives the outcome of a payment.
 */
package vng.com.sdk.core.interfaces

/**
 * Payment result listener
 */
interface PaymentListener {
    fun onSuccess()

    fun onFail(message: String)

    fun onCancel()

    /**
     * The store has taken the payment but it is not confirmed yet
     */
    fun onProcessing()
}
