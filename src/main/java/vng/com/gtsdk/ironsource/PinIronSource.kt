/*
 * Old holder of the IronSource init callback.
 */
package vng.com.gtsdk.ironsource

class PinIronSource {
    interface InitIronSourceCallback {
        fun onInitSuccessful()
        fun onInitFailed(errorCode: Int, message: String)
    }
}
