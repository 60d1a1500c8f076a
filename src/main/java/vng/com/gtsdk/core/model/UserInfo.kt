/*
 * Old user model; filled from the PASS UserInfo by its JSON field names (UserInfo.toOldUserInfo).
 */
package vng.com.gtsdk.core.model

class UserInfo {
    @JvmField var userId: String? = null
    @JvmField var sessionId: String? = null
    @JvmField var displayName: String? = null
    @JvmField var openId: String? = null
    @JvmField var socialID: String? = null
    @JvmField var avatarUrl: String? = null
}
