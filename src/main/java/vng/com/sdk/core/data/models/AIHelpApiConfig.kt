/*
 * Holds an entrance id and a welcome message for the support library. Builder collects the two
 * values and build() creates the model. getApiConfig hands them to the library as an ApiConfig.
 * The model can also cross Android components as a Parcel, written and read in the order
 * entranceId then welcomeMessage.
 */
package vng.com.sdk.core.data.models

import android.os.Parcel
import android.os.Parcelable
import net.aihelp.config.ApiConfig
import vng.com.sdk.internal.core.data.models.ModelInfoImpl

/**
 * Provide the API configuration to contact with customer support
 */
class AIHelpApiConfig private constructor(
    /**
     * Entrance id of customer support
     */
    val entranceId: String? = null,
    /**
     * Welcome message
     */
    val welcomeMessage: String? = null
) : ModelInfoImpl() {

    /**
     * Passes both values to the ApiConfig constructor as they are, nulls included.
     */
    internal fun getApiConfig() = ApiConfig(entranceId, welcomeMessage)

    /** @suppress */
    class Builder {

        private var entranceId: String? = null
        private var welcomeMessage: String? = null

        fun build() = AIHelpApiConfig(entranceId, welcomeMessage)

        /**
         * Entrance id of customer support
         */
        fun setEntranceId(entranceId: String?) = this.apply { this.entranceId = entranceId }

        /**
         * Welcome message
         */
        fun setWelcomeMessage(welcomeMessage: String?) = this.apply { this.welcomeMessage = welcomeMessage }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This order is what createFromParcel reads back, so a new field must be appended in both
     * methods.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(entranceId)
        dest.writeString(welcomeMessage)
    }

    /** @suppress */
    @Suppress("unused")
    companion object CREATOR : Parcelable.Creator<AIHelpApiConfig> {
        /**
         * Reads back in write order; since both fields are nullable, a null that was written comes
         * back as null.
         */
        override fun createFromParcel(parcel: Parcel): AIHelpApiConfig {
            return AIHelpApiConfig(
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<AIHelpApiConfig?> {
            return arrayOfNulls(size)
        }
    }
}
