/*
 * Old game user model; filled from the PASS GameUser by its JSON field names.
 */
package vng.com.gtsdk.core.model

class GameUser {
    @JvmField var userID: String? = null
    @JvmField var serverID: String? = null
    @JvmField var roleID: String? = null
}
