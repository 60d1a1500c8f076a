/*
 * Base of the SDK's models: Parcelable, printable as JSON, and marked with where the data came
 * from ([source]: remote or the local cache).
 */
package vng.com.sdk.internal.core.data.models

import android.os.Parcel
import android.os.Parcelable
import vng.com.sdk.internal.core.enums.AnalyticsEvent
import vng.com.sdk.internal.core.helper.gson.GsonUtils

/** Marks a builder of a model. */
interface ModelBuilder

open class ModelInfoImpl : Parcelable {
    @Transient
    var source: AnalyticsEvent.TrackingSource? = null

    fun toJson(): String = GsonUtils.toJson(this)

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(toJson())
    }
}
