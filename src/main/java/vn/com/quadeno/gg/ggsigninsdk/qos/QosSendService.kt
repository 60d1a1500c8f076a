/*
 * Sends one batch of events. run turns each event into a JSON string on the executor and posts the
 * batch. A non-2xx response, a body status of false or a request failure schedules another send
 * after a fixed delay.
 */
package vn.com.quadeno.gg.ggsigninsdk.qos

import com.google.gson.Gson
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import vn.com.quadeno.gg.ggsigninsdk.common.enqueue

internal class QosSendService(
    private val events: List<QosEvent>,
    private val executorService: ScheduledExecutorService,
    private val qosApi: QosApi
) {
    private var data: QosBody? = null
    private var tryCount: Int = 0

    private fun createAnalyticBody(events: List<QosEvent>): QosBody {
        val gson = Gson()
        return QosBody(events.map {
            gson.toJson(it)
        })
    }

    private fun retrySendOnTryCount() {
        // With retryQosEventSentCount at 1, the first failure raises tryCount from 0 to 1 and the
        // resend runs 10 s later. A second failure stops there, so a batch gets at most two
        // attempts.
        if (tryCount < InternalQosConfiguration.retryQosEventSentCount) {
            tryCount++
            executorService.schedule({ send() }, InternalQosConfiguration.DELAY_QOS_RETRY_MILLIS, TimeUnit.MILLISECONDS)
        }
    }

    private fun send() {
        data?.let {
            qosApi.send(QosInfoManager.authorizationTokenHeader, it)
                .enqueue(success = { response ->
                    if (response.isSuccessful) {
                        val status = response.body()?.status
                        // A null body or a null status counts as success; only an explicit false
                        // triggers a retry.
                        if (status == false) {
                            retrySendOnTryCount()
                        }
                    } else {
                        retrySendOnTryCount()
                    }
                }, failure = {
                    retrySendOnTryCount()
                })
        }


    }


    fun run() {
        if (events.isNotEmpty()) {
            executorService.execute {
                data = createAnalyticBody(events)
                send()
            }
        }
    }
}
