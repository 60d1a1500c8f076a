/*
 * Holds the return code, message and HTTP code that API responses share, and turns them into a
 * success flag or a RequestResult. Gson fills these fields through several alternate JSON keys.
 * Subclasses supply the payload by overriding getData, which otherwise throws. Parceling writes
 * the three fields, and the Creator reads them, in one fixed order.
 */
package vng.com.sdk.internal.core.domain.remote.responses

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.security.GeneralSecurityException
import vng.com.sdk.internal.core.data.models.ErrorDetail
import vng.com.sdk.internal.core.enums.ErrorCode
import vng.com.sdk.internal.core.enums.ErrorCodeType
import vng.com.sdk.internal.core.enums.ErrorParam
import vng.com.sdk.internal.core.enums.ErrorParamKey
import vng.com.sdk.internal.core.enums.ErrorType
import vng.com.sdk.internal.core.exceptions.ErrorExceptions
import vng.com.sdk.internal.core.helper.extensions.isEmptyText
import vng.com.sdk.internal.core.helper.extensions.isNotEmptyText

open class BaseResponse<T> (
    @SerializedName(value = "returnCode", alternate = [ "flag" ])
    private var returnCode: Int = -1000,

    @SerializedName(value = "message", alternate = [ "returnMessage", "error_description" ])
    private var msg: String = "",

    @SerializedName("httpCode")
    private var httpCode: Int = 0
) : ApiResponse<T>, Parcelable {

    override fun getCode(): Int = returnCode

    /**
     * Subclasses must override this; calling it on a plain BaseResponse throws an ErrorExceptions
     * of type NOT_ALLOW_PARSE that names the object.
     */
    @Throws(GeneralSecurityException::class)
    override fun getData(): T = throw ErrorExceptions.create(ErrorType.NOT_ALLOW_PARSE,"Please implement getData() in $this")

    override fun getMessage(): String = msg

    fun getHttpCode(): Int = httpCode

    fun setMessage(value: String) {
        msg = value
    }

    fun setReturnCode(value: Int) {
        returnCode = value
    }

    fun getMessageText(): String = msg

    fun getReturnCode(): Int = returnCode

    fun setHttpCode(value: Int) { httpCode = value }

    override fun toResult(errorCodeType: ErrorCodeType): RequestResult {
        // The branches are checked in order. A code of -1000 with an empty message gives
        // NetworkErrorResult. Any other negative code with an empty message, such as -5 and "",
        // gives ErrorResult. A negative code with text, such as -5 and "Bad token", gives
        // ApiErrorResult with code "-5". Everything else, including codes of zero or above, gives
        // UnknownErrorResult, and the non-API branches all carry NETWORK_ERROR_CODE.
        return if (returnCode == -1000 && msg.isEmptyText()) {
            return RequestResult.NetworkErrorResult(
                ErrorDetail(
                    ErrorCode.NETWORK_ERROR_CODE,
                    params = arrayOf(ErrorParam(ErrorParamKey.ErrorParamKeys.NETWORK))
                )
            )
        } else if (returnCode < 0 && msg.isEmptyText()) {
            RequestResult.ErrorResult(
                ErrorDetail(
                    ErrorCode.NETWORK_ERROR_CODE,
                    params = arrayOf(ErrorParam(ErrorParamKey.ErrorParamKeys.NETWORK))
                )
            )
        } else if (returnCode < 0 && msg.isNotEmptyText()) {
            RequestResult.ApiErrorResult(ErrorDetail.create(returnCode.toString(), msg, errorCodeType, httpCode))
        } else {
            return RequestResult.UnknownErrorResult(
                ErrorDetail(
                    ErrorCode.NETWORK_ERROR_CODE,
                    params = arrayOf(ErrorParam(ErrorParamKey.ErrorParamKeys.NETWORK))
                )
            )
        }
    }

    /**
     * Only strictly positive codes count as success; 0 and the -1000 default are failures.
     */
    override val isSuccess: Boolean
        get() = returnCode > 0

    override fun describeContents(): Int = 0

    /**
     * The Creator reads these fields back as int, string, int, so the two orders must match; msg
     * is a non-null String, so the readString()!! there always gets a value.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(returnCode)
        dest.writeString(msg)
        dest.writeInt(httpCode)
    }

    class Creator : Parcelable.Creator<BaseResponse<*>> {
        override fun createFromParcel(parcel: Parcel): BaseResponse<*> =
            BaseResponse<Any?>(parcel.readInt(), parcel.readString()!!, parcel.readInt())

        override fun newArray(size: Int): Array<BaseResponse<*>?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BaseResponse<*>> = Creator()
    }
}
