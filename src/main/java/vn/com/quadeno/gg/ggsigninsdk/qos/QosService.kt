/*
 * Buffers events and sends them in batches. Each logEvent restarts a main-thread timer, so events
 * go out once maxPendingTimeQosEventSent passes with no new event, or at once when the buffer
 * reaches maxQosEventSentCount. Each flush gives a copy of the buffer to a new QosSendService, and
 * all of them share one two-thread scheduler and one QosApi.
 */
package vn.com.quadeno.gg.ggsigninsdk.qos

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

internal class QosService {
    private val pendingEvents = mutableListOf<QosEvent>()
    private val handler = Handler(Looper.getMainLooper())
    private var preEventId: String? = null
    private var executorService: ScheduledExecutorService = Executors.newScheduledThreadPool(2)
    private val qosApi = QosApi.create()
    private fun createEvent(eventId: String, sessionId: String?, metadata: String?): QosEvent =
        QosEvent(
            timestamp = System.currentTimeMillis(),
            sessionId = sessionId,
            eventId = eventId,
            param = metadata,
            source = QosInfoManager.SOURCE,
            clientModel = QosInfoManager.deviceModel,
            clientVersion = QosInfoManager.clientInfo.versionName,
            osVersion = QosInfoManager.deviceOsVersion,
            appId = QosInfoManager.appId,
            platform = QosInfoManager.PLATFORM,
        )


    private fun sendEvents(events: List<QosEvent>) {
        if (events.isNotEmpty()) {
            // toList copies the batch because the caller clears pendingEvents as soon as this
            // returns.
            QosSendService(events.toList(), executorService, qosApi = qosApi).run()
        }

    }

    fun logEvent(eventId: String, sessionId: String?, metadata: String?) {
        val event = createEvent(eventId, sessionId, metadata)
        pendingEvents.add(event)
        preEventId = eventId
        // Cancels the pending flush. With the defaults, three events logged 400 ms apart are sent
        // together 1000 ms after the last one.
        handler.removeCallbacksAndMessages(null)
        if (pendingEvents.size >= InternalQosConfiguration.maxQosEventSentCount) {
            sendEvents(pendingEvents)
            pendingEvents.clear()
            return
        }
        // The delayed flush sends everything collected by the time it runs, not just this event.
        handler.postDelayed({
            sendEvents(pendingEvents)
            pendingEvents.clear()
        }, InternalQosConfiguration.maxPendingTimeQosEventSent)
    }
}
