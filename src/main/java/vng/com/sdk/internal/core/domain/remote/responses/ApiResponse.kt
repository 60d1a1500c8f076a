/*
 * A server answer: a code, a message and data, and its mapping onto a RequestResult when it
 * failed. [toResource] turns an answer into the Resource the repositories hand back.
 */
package vng.com.sdk.internal.core.domain.remote.responses

import android.os.Parcel
import android.os.Parcelable
import vng.com.sdk.internal.core.data.models.ErrorDetail
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.enums.ErrorCodeType

interface ApiResponse<T> {
    fun getCode(): Int
    fun getData(): T
    fun getMessage(): String
    fun toResult(errorCodeType: ErrorCodeType): RequestResult
    val isSuccess: Boolean
}

sealed class RequestResult(val errorDetail: ErrorDetail) {
    class ApiErrorResult(errorDetail: ErrorDetail) : RequestResult(errorDetail)
    class NetworkErrorResult(errorDetail: ErrorDetail) : RequestResult(errorDetail)
    class ErrorResult(errorDetail: ErrorDetail) : RequestResult(errorDetail)
    class UnknownErrorResult(errorDetail: ErrorDetail) : RequestResult(errorDetail)
}

/** Success with the data; an API error as ServerError; no answer as NetworkError; else Unexpected. */
fun <T> ApiResponse<T>.toResource(errorCodeType: ErrorCodeType): Resource<T> {
    if (isSuccess) return Resource.Success(getCode(), getMessage(), getData())
    return when (val result = toResult(errorCodeType)) {
        is RequestResult.ApiErrorResult -> Resource.ServerError(result.errorDetail)
        is RequestResult.NetworkErrorResult -> Resource.NetworkError(result.errorDetail)
        is RequestResult.ErrorResult -> Resource.Unexpected(result.errorDetail)
        is RequestResult.UnknownErrorResult -> Resource.Unexpected(result.errorDetail)
    }
}

class ApolloError(val code: String, val message: String) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(code)
        dest.writeString(message)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ApolloError> = object : Parcelable.Creator<ApolloError> {
            override fun createFromParcel(parcel: Parcel) = ApolloError(parcel.readString() ?: "", parcel.readString() ?: "")
            override fun newArray(size: Int): Array<ApolloError?> = arrayOfNulls(size)
        }
    }
}
