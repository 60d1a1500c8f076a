/*
 * An error the SDK reports to a listener.
 */
package vng.com.sdk.core.data.models

/**
 * Error reported by the SDK
 */
class VGSDKError(val message: String) {
    override fun toString(): String = "VGSDKError($message)"
}
