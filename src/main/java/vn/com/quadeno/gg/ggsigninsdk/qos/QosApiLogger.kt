/*
 * Turns failed API responses and request exceptions into QoS events through QosLogger.logEvent,
 * which adds the session id from its callback.
 */
package vn.com.quadeno.gg.ggsigninsdk.qos

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Response
import vn.com.quadeno.gg.ggsigninsdk.GgSDKUtils

internal object QosApiLogger {
    fun logResponse(rawResponse: Response<*>) {
        QosLogger.logEvent("request_api_failed", GgSDKUtils.createLogResponse(rawResponse))
    }

    fun logThrowable(throwable: Throwable) {
        // Timeouts and other errors are logged under different event ids; an UnknownHostException
        // is ignored and produces no event.
        when (throwable) {
            is SocketTimeoutException -> QosLogger.logEvent("request_api_timeout", throwable.message)
            is UnknownHostException -> {}
            else -> QosLogger.logEvent("request_api_failed", throwable.message)
        }
    }
}
