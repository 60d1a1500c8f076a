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
        dest.writeString(javaClass.name)
        dest.writeString(toJson())
    }

    companion object {
        /** Reads back what [writeToParcel] wrote: the model's class, then its JSON. */
        @JvmField
        val CREATOR = object : Parcelable.Creator<ModelInfoImpl> {
            override fun createFromParcel(parcel: Parcel): ModelInfoImpl {
                val type = Class.forName(parcel.readString()!!, true, ModelInfoImpl::class.java.classLoader)
                return GsonUtils.fromJson(parcel.readString(), type) as ModelInfoImpl
            }

            override fun newArray(size: Int): Array<ModelInfoImpl?> = arrayOfNulls(size)
        }
    }
}
