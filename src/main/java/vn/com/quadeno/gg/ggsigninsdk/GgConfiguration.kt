package vn.com.quadeno.gg.ggsigninsdk

import vn.com.quadeno.gg.ggsigninsdk.common.GgSDKCoreInfoManager

/**
 * Settings handed to GgSignInSDK.setConfiguration. sandbox selects the sandbox environment for the
 * analytics and QoS events; by default it comes from the gg.sandbox setting.
 */
class GgConfiguration {
    var sandbox: Boolean = GgSDKCoreInfoManager.setting(GgSDKCoreInfoManager.KEY_SANDBOX).toBoolean()
}
