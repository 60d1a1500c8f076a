/*
 * Adds an optional Apollo error, read from the "ero" key, on top of BaseResponse; when that error
 * is present it wins over the base return-code rules in toResult. Parceling stores the error
 * behind an int presence flag, and the Creator reads that flag back first.
 */
package vng.com.sdk.internal.core.domain.remote.responses

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import vng.com.sdk.internal.core.data.models.ErrorDetail
import vng.com.sdk.internal.core.enums.ErrorCodeType

open class BaseApolloResponse<T> (
    @SerializedName("ero")
    private val ero: ApolloError? = null
) : BaseResponse<T>() {
    override fun toResult(errorCodeType: ErrorCodeType): RequestResult {
        // The inner return leaves toResult at once, so the elvis fallback to the BaseResponse
        // rules runs only when ero is null; the HTTP code comes from the base field.
        return ero?.let {
            return RequestResult.ApiErrorResult(ErrorDetail.create(ero.code, ero.message, errorCodeType, getHttpCode()))
        } ?: super.toResult(errorCodeType)
    }

    fun getApolloError(): ApolloError? = ero

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writes 0 for a missing error, or 1 followed by the error's own fields.
        if (ero == null) {
            dest.writeInt(0)
            return
        }
        dest.writeInt(1)
        ero.writeToParcel(dest, flags)
    }

    class Creator : Parcelable.Creator<BaseApolloResponse<*>> {
        override fun createFromParcel(parcel: Parcel): BaseApolloResponse<*> =
            BaseApolloResponse<Any?>(if (parcel.readInt() == 0) null else ApolloError.CREATOR.createFromParcel(parcel))

        override fun newArray(size: Int): Array<BaseApolloResponse<*>?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BaseApolloResponse<*>> = Creator()
    }
}
