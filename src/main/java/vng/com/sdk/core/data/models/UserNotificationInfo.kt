/*
 * The player's role, as the user notification page shows it.
 */
package vng.com.sdk.core.data.models

/**
 * Role information for the user notification page
 */
open class UserNotificationInfo {
    var roleName: String? = null
    var roleId: String? = null
    var level: String? = null
    var guild: String? = null
    var serverId: String? = null
}
