/*
 * Public entry point for analytics. initialize stores the context in both info managers. The other
 * calls forward to an AnalyticService, which is created lazily on first use and only after
 * GgAnalyticsInfoManager has been initialized. Until then, logging and session calls are silently
 * ignored and trackingSessionId is empty.
 */
package vn.com.quadeno.gg.ggsigninsdk.analytics

import android.content.Context
import vn.com.quadeno.gg.ggsigninsdk.GgEnvironment
import vn.com.quadeno.gg.ggsigninsdk.common.GgSDKCoreInfoManager

object GgAnalytics {

    private var analyticService: AnalyticService? = null

    var initialized: Boolean = false
        private set

    private fun getAnalyticService(): AnalyticService? {
        analyticService?.let {
            return it
        } ?: kotlin.run {
            if (!GgAnalyticsInfoManager.initialized) {
                return null
            }
            // Created once and then reused. It builds its API client at construction, so a later
            // environment change does not alter the domain it posts to.
            analyticService = AnalyticService()
            return analyticService
        }
    }

    val trackingSessionId
        get() = getAnalyticService()?.trackingSessionId ?: ""

    fun initialize(context: Context) {
        // Repeated calls are ignored, so the first context passed is the one kept.
        if (!initialized) {
            initialized = true
            GgAnalyticsInfoManager.init(context)
            GgSDKCoreInfoManager.init(context)
        }
    }

    fun logEvent(eventId: String, metadata: Map<String, String> = emptyMap()) {
        getAnalyticService()?.logEvent(
            eventId = eventId,
            metadata = metadata
        )
    }

    internal fun setClientInfo(clientInfo: AnalyticClientInfo) {
        GgAnalyticsInfoManager.clientInfo = clientInfo
    }

    /**
     * Copies every setting into InternalAnalyticConfiguration. A false sandbox flag selects
     * PRODUCTION, so DEVELOPMENT is never chosen here.
     */
    fun setConfiguration(configuration: GgAnalyticConfiguration) {
        InternalAnalyticConfiguration.also {
            it.setEnvironment(
                if (configuration.sandbox) GgEnvironment.SANDBOX else GgEnvironment.PRODUCTION
            )
            it.setMaxPendingTimeAnalyticEventSent(configuration.maxPendingTimeAnalyticEventSent)
            it.setMaxAnalyticEventSentCount(configuration.maxAnalyticEventSentCount)
            it.setRetryAnalyticEventSentCount(configuration.retryAnalyticEventSentFailedCount)
            it.setStartEventId(configuration.startEventId)
        }
    }

    fun startNewSession(metadata: Map<String, String>) {
        getAnalyticService()?.startNewSession(metadata)
    }
}
