/*
 * Holds the user profile that the support library shows to agents. Builder collects the fields,
 * keeping custom data as a JSONObject until build() turns it into JSON text. getUserConfig then
 * merges role, server and a signed login stamp into that JSON and wraps everything in the
 * library's UserConfig. writeToParcel and createFromParcel share a fixed order of eight fields.
 * Builder.validateData reports, as a message string, whether the game's AIHelp configuration is
 * enabled.
 */
package vng.com.sdk.core.data.models

import android.os.Parcel
import android.os.Parcelable
import net.aihelp.config.UserConfig
import org.json.JSONObject
import vng.com.sdk.R
import vng.com.sdk.internal.core.data.models.GameInfo
import vng.com.sdk.internal.core.data.models.ModelBuilder
import vng.com.sdk.internal.core.data.models.ModelInfoImpl
import vng.com.sdk.internal.core.helper.extensions.getString
import vng.com.sdk.internal.core.helper.extensions.timestamp
import vng.com.sdk.internal.core.helper.lib352.AiSigner

/**
 * Provide information of user to be used for the customer support system to know properly who is connecting to the support system from the Client APP
 */
open class AIHelpUserInfo(

    /**
     * User ID
     */
    internal var userID: String = "",

    /**
     * User name
     */
    private var displayName: String = "",

    /**
     * Login Type
     */
    internal var loginType: String = "",

    /**
     * Role ID is used to distinguish user which on different game role.
     */
    private var roleID: String? = null,

    /**
     * Role name is used to know which role user is using.
     */
    private var roleName: String? = null,

    /**
     * Game Server ID is used to distinguish which server user is playing.
     */
    private var serverID: String? = null,

    /**
     * User tags
     */
    private var userTags: String? = null,

    /**
     * Additional information for customer support, as JSON text
     */
    private var customData: String? = null,
) : ModelInfoImpl() {

    /**
     * Takes a new timestamp on every call, so the signature and the stamped custom data differ
     * from call to call. The signature covers app key, loginType, timestamp and userID, in exactly
     * that order.
     */
    internal fun getUserConfig(aiHelpAppKey: String): UserConfig {
        val ts = timestamp()
        val sign = AiSigner.sign(arrayOf(aiHelpAppKey, loginType, ts, userID))
        // The local copy allows a smart cast of the mutable property to non-null.
        val customData = customData
        // JSON text that does not parse as an object makes the JSONObject constructor throw
        // JSONException, which escapes this method.
        val customDataJSONObject = if (customData != null) JSONObject(customData) else JSONObject()
        // These keys overwrite any entries with the same names in the caller's custom data, while
        // other keys are kept. For example, {"roleID":"r1","vip":1} with roleID "r2" becomes
        // {"roleID":"r2","vip":1,...}. With org.json, putting a null value removes the key, so a
        // null roleName removes any roleName the custom data carried.
        with(customDataJSONObject) {
            put("roleID", roleID)
            put("roleName", roleName)
            put("serverID", serverID)
            put("userProfileLoginType", loginType)
            put("userProfileTimestamp", ts)
            put("userProfileSig", sign)
        }
        return UserConfig.Builder()
            .setUserId(userID)
            .setUserTags(userTags)
            .setUserName(displayName)
            .setCustomData(customDataJSONObject.toString())
            .build()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * createFromParcel reads the fields in this same order; reordering either method alone shifts
     * every value.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(userID)
        dest.writeString(displayName)
        dest.writeString(loginType)
        dest.writeString(roleID)
        dest.writeString(roleName)
        dest.writeString(serverID)
        dest.writeString(userTags)
        dest.writeString(customData)
    }

    companion object CREATOR : Parcelable.Creator<AIHelpUserInfo> {
        /**
         * The first three values are read with !!. writeToParcel always writes them from non-null
         * Strings. A parcel built elsewhere with null in those slots throws NullPointerException.
         */
        override fun createFromParcel(parcel: Parcel): AIHelpUserInfo {
            return AIHelpUserInfo(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<AIHelpUserInfo?> {
            return arrayOfNulls(size)
        }
    }

    /** @suppress */
    class Builder : ModelBuilder {

        private var userID: String = ""
        private var displayName: String = ""
        private var loginType: String = ""
        private var roleID: String? = null
        private var roleName: String? = null
        private var serverID: String? = null
        private var userTags: String? = null
        /**
         * Kept as a live JSONObject. getCustomData returns this same instance, so changes made
         * through it show up until build() serializes it.
         */
        private var customData: JSONObject? = null

        companion object {
            /**
             * An empty string means the game info has an AIHelp section and isEnabled() is true.
             * The return inside apply leaves validateData itself. Any other case returns the
             * localized missing-config message.
             */
            internal fun validateData(gameInfo: GameInfo): String {
                gameInfo.aiHelp()?.apply {
                    if (isEnabled()) {
                        return ""
                    }
                }
                return getString(R.string.aihelpMissingConfigMessage)
            }
        }

        /**
         * Snapshots the current values; customData is turned into text here, so later changes to
         * the JSONObject do not reach the built model.
         */
        fun build() = AIHelpUserInfo(
            userID,
            displayName,
            loginType,
            roleID,
            roleName,
            serverID,
            userTags,
            customData?.toString()
        )

        // Getter

        /**
         * User ID
         */
        fun getUserID() = userID

        /**
         * User name
         */
        fun getDisplayName() = displayName

        /**
         * Login Type
         */
        fun getLoginType() = loginType

        /**
         * Role ID is used to distinguish user which on different game role.
         */
        fun getRoleID() = roleID

        /**
         * Role name is used to know which role user is using.
         */
        fun getRoleName() = roleName

        /**
         * Game Server ID is used to distinguish which server user is playing.
         */
        fun getServerID() = serverID

        /**
         * User tags
         */
        fun getUserTags() = userTags

        /**
         * Additional information for customer support
         */
        fun getCustomData() = customData


        // Setter

        /**
         * User ID
         */
        fun setUserID(userID: String) = this.apply { this.userID = userID }

        /**
         * User name
         */
        fun setDisplayName(displayName: String) = this.apply { this.displayName = displayName }

        /**
         * Login Type
         */
        fun setLoginType(loginType: String) = this.apply { this.loginType = loginType }

        /**
         * Role ID is used to distinguish user which on different game role.
         */
        fun setRoleID(roleID: String?) = this.apply { this.roleID = roleID }

        /**
         * Role name is used to know which role user is using.
         */
        fun setRoleName(roleName: String?) = this.apply { this.roleName = roleName }

        /**
         * Game Server ID is used to distinguish which server user is playing.
         */
        fun setServerID(serverID: String?) = this.apply { this.serverID = serverID }

        /**
         * User tags
         */
        fun setUserTags(userTags: String?) = this.apply { this.userTags = userTags }

        /**
         * Additional information for customer support
         */
        fun setCustomData(customData: JSONObject?) = this.apply { this.customData = customData }
    }
}
