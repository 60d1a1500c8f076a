package vn.com.quadeno.gg.ggsigninsdk.common

import com.google.gson.annotations.SerializedName

/**
 * The envelope of every answer of the sign-in service and its analytics and QoS endpoints. status
 * false means the request was refused; errorCode and message then say why.
 */
class BaseResponse<T>(
    @SerializedName("status") val status: Boolean? = null,
    @SerializedName("error_code") val errorCode: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val data: T? = null
)
