package vn.com.quadeno.gg.ggsigninsdk.api

import retrofit2.Call
import vn.com.quadeno.gg.ggsigninsdk.common.BaseResponse
import vn.com.quadeno.gg.ggsigninsdk.common.GgSDKCoreInfoManager
import vn.com.quadeno.gg.ggsigninsdk.common.enqueue

internal const val ERROR_SERVICE_UNAVAILABLE = "service_unavailable"
internal const val ERROR_REQUEST_FAILED = "request_failed"

/**
 * Runs one call of the sign-in service and gives its data, or an error code and message: the
 * service's own when it refused, request_failed when it could not be reached or answered badly.
 */
internal fun <T> callService(
    request: (AuthApi, String) -> Call<BaseResponse<T>>,
    onError: (String, String) -> Unit,
    onData: (T?) -> Unit
) {
    val api = AuthApi.create() ?: run {
        onError(ERROR_SERVICE_UNAVAILABLE, "No sign-in service is set")
        return
    }
    request(api, GgSDKCoreInfoManager.basicTokenHeader).enqueue(success = { response ->
        val body = response.body()
        when {
            response.isSuccessful && body?.status == true -> onData(body.data)
            body != null -> onError(body.errorCode ?: ERROR_REQUEST_FAILED, body.message ?: "")
            else -> onError(
                ERROR_REQUEST_FAILED,
                response.errorBody()?.string()?.takeIf { it.isNotEmpty() } ?: "HTTP ${response.code()}"
            )
        }
    }, failure = {
        onError(ERROR_REQUEST_FAILED, it.message ?: it.javaClass.simpleName)
    }, logQos = true)
}
