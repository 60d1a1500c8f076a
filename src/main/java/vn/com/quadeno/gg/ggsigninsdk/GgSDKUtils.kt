package vn.com.quadeno.gg.ggsigninsdk

import java.util.UUID
import retrofit2.Response

object GgSDKUtils {

    fun generateTrackingSessionId(): String = UUID.randomUUID().toString()

    /**
     * One line describing a failed response: the request, the HTTP status and the error body.
     */
    fun createLogResponse(response: Response<*>): String? {
        val raw = response.raw()
        val errorBody = try {
            response.errorBody()?.string()
        } catch (e: Exception) {
            null
        }
        return "${raw.request.method} ${raw.request.url.encodedPath}, code:${response.code()}, " +
            "message:${response.message()}, body:${errorBody ?: ""}"
    }
}
