/*
 * Receives what happens in the support center: the user's actions, its closing and errors.
 */
package vng.com.sdk.core.interfaces

import vng.com.sdk.core.data.models.VGSDKError

/**
 * Support center listener
 */
interface VGSDKSupportCenterListener {
    /**
     * An action of the user, described by key and value
     */
    fun onAction(payload: Map<String, *>)

    fun onClosed()

    fun onError(error: VGSDKError)
}
