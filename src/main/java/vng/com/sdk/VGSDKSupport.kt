/*
 * The support center, where the player can ask for help. It is not in this build, so opening it
 * reports an error to the listener.
 */
package vng.com.sdk

import vng.com.sdk.core.data.models.VGSDKError
import vng.com.sdk.core.data.models.VGSDKSupportInfo
import vng.com.sdk.core.interfaces.VGSDKSupportCenterListener

object VGSDKSupport {

    @JvmStatic
    fun openSupportCenter(info: VGSDKSupportInfo, listener: VGSDKSupportCenterListener) {
        listener.onError(VGSDKError("VNG SDK support center is not available in this build"))
    }
}
