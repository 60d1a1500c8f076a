package vng.com.sdk.internal.core.domain.remote.responses

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import vng.com.sdk.internal.core.data.models.ApolloDiscoveryData

data class ApolloDiscoveryResponse(
    @SerializedName("data")
    private val discoveryData: ApolloDiscoveryData
) : BaseApolloResponse<ApolloDiscoveryData>() {
    /**
     * Returns a new ApolloDiscoveryData with items copied into a fresh mutable list, so callers
     * who change it leave discoveryData untouched. Null items stay null; the servers and token
     * are kept.
     */
    override fun getData(): ApolloDiscoveryData {
        discoveryData.apply {
            return copy(items = items?.toMutableList())
        }
    }

    fun getDiscoveryData(): ApolloDiscoveryData = discoveryData

    /**
     * Success depends only on the items. Null or empty means failure, whatever the base fields
     * hold.
     */
    override val isSuccess: Boolean
        get() = !discoveryData.items.isNullOrEmpty()

    override fun describeContents(): Int = 0

    /**
     * The parcel holds only discoveryData, and Creator reads it back with
     * ApolloDiscoveryData.CREATOR, so both sides must change together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        discoveryData.writeToParcel(dest, flags)
    }

    class Creator : Parcelable.Creator<ApolloDiscoveryResponse> {
        override fun createFromParcel(parcel: Parcel): ApolloDiscoveryResponse =
            ApolloDiscoveryResponse(ApolloDiscoveryData.CREATOR.createFromParcel(parcel))

        override fun newArray(size: Int): Array<ApolloDiscoveryResponse?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ApolloDiscoveryResponse> = Creator()
    }
}
