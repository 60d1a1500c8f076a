/*
 * Old customer support info: the role the player asks help for.
 */
package vng.com.gtsdk.core.model

class CustomerSupportInfo {
    var roleName: String? = null
    var level: String? = null
    var guild: String? = null
    var serverId: String? = null
    var content: String? = null
}
