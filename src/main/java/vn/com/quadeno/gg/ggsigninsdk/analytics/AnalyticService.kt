/*
 * Collects events for the current tracking session and hands them off in batches. logEvent stamps
 * each event with the session, the previous event id and device details from
 * GgAnalyticsInfoManager, then queues it. It flushes at once when the queue reaches the configured
 * batch size; otherwise it schedules a flush on the main thread after the configured pending time.
 * Each flush gives a copy of the queue to a new AnalyticSendService, which shares this class's
 * thread pool and API client. Events are dropped until startNewSession has set a session id.
 */
package vn.com.quadeno.gg.ggsigninsdk.analytics

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import vn.com.quadeno.gg.ggsigninsdk.GgSDKUtils

internal class AnalyticService {

    var trackingSessionId: String = ""
    /**
     * Holds the id of the last logged event, so the next event records what came before it.
     */
    private var preEventId: String? = null
    private val pendingEvents = mutableListOf<AnalyticEvent>()
    private val handler = Handler(Looper.getMainLooper())
    private var executorService: ScheduledExecutorService = Executors.newScheduledThreadPool(5)
    private val specialCharacters = listOf('\n')
    private val analyticApi = AnalyticApi.create()

    private fun createEvent(eventId: String, metadata: Map<String, String>): AnalyticEvent {
        return AnalyticEvent(
            createdAt = System.currentTimeMillis(),
            trackingSessionId = trackingSessionId,
            preEventId = preEventId,
            eventId = eventId,
            metadata = metadata,
            platform = GgAnalyticsInfoManager.PLATFORM,
            deviceModel = GgAnalyticsInfoManager.deviceModel,
            clientVersion = GgAnalyticsInfoManager.clientInfo.clientVersion,
            appVersion = GgAnalyticsInfoManager.clientInfo.versionName,
            deviceOsVersion = GgAnalyticsInfoManager.deviceOsVersion,
            countryCode = GgAnalyticsInfoManager.countryCode,
            languageCode = GgAnalyticsInfoManager.languageCode,
            appId = GgAnalyticsInfoManager.appId
        )
    }

    private fun isValidMetadata(metadata: Map<String, String>): Boolean {
        if (metadata.isNotEmpty()) {
            for (item in metadata) {
                // An entry is rejected when either its key or its value exceeds 40 characters.
                if (item.key.length > 40 || item.value.length > 40) {
                    return false
                }
            }
        }
        return true
    }

    private fun sendEvents(events: List<AnalyticEvent>) {
        if (events.isNotEmpty()) {
            AnalyticSendService(
                events = events.toList(),
                executorService = executorService,
                specialCharacters = specialCharacters,
                analyticApi = analyticApi
            ).run()
        }
    }

    fun logEvent(eventId: String, metadata: Map<String, String>) {
        if (trackingSessionId.isEmpty() || !isValidMetadata(metadata)) {
            return
        }
        createEvent(eventId, metadata).also {
            pendingEvents.add(it)
            preEventId = eventId
        }
        // Cancelling the pending timed flush restarts the timer from the latest event. With the
        // default 10000 ms, events logged more often than every 10 seconds are only sent when the
        // batch fills.
        handler.removeCallbacksAndMessages(null)

        val maxAnalyticEventSentCount = InternalAnalyticConfiguration.getMaxAnalyticEventSentCount()
        // With the default batch size of 20, the 20th queued event triggers an immediate send and
        // no timer is set.
        if (pendingEvents.size >= maxAnalyticEventSentCount) {
            sendEvents(pendingEvents)
            // sendEvents handed off a copy of the list, so clearing it here leaves the batch being
            // sent intact.
            pendingEvents.clear()
        } else {
            handler.postDelayed(
                {
                    sendEvents(pendingEvents)
                    pendingEvents.clear()
                },
                InternalAnalyticConfiguration.getMaxPendingTimeAnalyticEventSent()
            )
        }
    }

    fun startNewSession(metadata: Map<String, String>) {
        trackingSessionId = GgSDKUtils.generateTrackingSessionId()
        logEvent(InternalAnalyticConfiguration.getStartEventId(), metadata)
    }
}
