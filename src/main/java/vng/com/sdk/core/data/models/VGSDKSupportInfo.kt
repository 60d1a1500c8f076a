/*
 * The player's role and a free text, handed to the support center with a request.
 */
package vng.com.sdk.core.data.models

/**
 * Information for the support center
 */
class VGSDKSupportInfo {
    var roleName: String? = null
    var level: String? = null
    var guild: String? = null
    var serverId: String? = null

    /**
     * Free text attached to the request
     */
    var content: String? = null
}
