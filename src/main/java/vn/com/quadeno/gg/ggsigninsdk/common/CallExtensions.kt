package vn.com.quadeno.gg.ggsigninsdk.common

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import vn.com.quadeno.gg.ggsigninsdk.qos.QosApiLogger

/**
 * Runs the call and hands its response, whatever the HTTP status, to onSuccess, or the failure to
 * onError.
 */
fun <T> Call<T>.enqueue(onSuccess: (Response<T>) -> Unit, onError: (Throwable) -> Unit) {
    enqueue(success = onSuccess, failure = onError, logQos = false)
}

/**
 * The same, and with logQos an unsuccessful response or a failure is also reported as a QoS event
 * (not for the QoS posts themselves, which would feed on their own failures).
 */
fun <T> Call<T>.enqueue(success: (Response<T>) -> Unit, failure: (Throwable) -> Unit, logQos: Boolean = false) {
    enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            if (logQos && !response.isSuccessful) QosApiLogger.logResponse(response)
            success(response)
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            if (logQos) QosApiLogger.logThrowable(t)
            failure(t)
        }
    })
}
