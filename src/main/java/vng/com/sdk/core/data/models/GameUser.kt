/*
 * Holds three nullable identifiers for a game user. It can be passed between Android components as
 * a Parcel, written and read in the order userID, serverID, roleID. toOldGameUser turns it into
 * the gtsdk GameUser type.
 */
package vng.com.sdk.core.data.models

import android.os.Parcel
import android.os.Parcelable
import vng.com.sdk.internal.core.data.models.ModelInfoImpl
import vng.com.sdk.internal.core.helper.gson.GsonUtils

/**
 * Game user's information
 */
open class GameUser(
    /**
     * User ID
     */
    @JvmField var userID: String? = null,
    /**
     * Server ID
     */
    @JvmField var serverID: String? = null,
    /**
     * Role ID
     */
    @JvmField var roleID: String? = null
) : ModelInfoImpl() {

    /**
     * Convert GameUser to Old GameUser model
     * @suppress
     */
    internal fun toOldGameUser(): vng.com.gtsdk.core.model.GameUser {
        // Serializes to JSON with Gson and parses the result into the other type. Values carry
        // over only where JSON field names match, and fields the other type lacks are dropped.
        return GsonUtils.fromJson(GsonUtils.toJson(this), vng.com.gtsdk.core.model.GameUser::class.java)!!
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * createFromParcel reads in this same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(userID)
        dest.writeString(serverID)
        dest.writeString(roleID)
    }

    /** @suppress */
    @Suppress("unused")
    companion object CREATOR : Parcelable.Creator<GameUser> {
        override fun createFromParcel(parcel: Parcel): GameUser {
            return GameUser(parcel.readString(), parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<GameUser?> {
            return arrayOfNulls(size)
        }
    }
}
