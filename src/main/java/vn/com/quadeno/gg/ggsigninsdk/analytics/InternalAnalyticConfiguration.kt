/*
 * Process-wide store of the analytic settings read by the sending code: environment, flush delay,
 * batch size, retry count and start event id. Each has a plain getter and setter that does no
 * validation. The environment selects the tracking domain used when the API client is built. The
 * other values are read at each logEvent or retry, so changes apply to later calls.
 */
package vn.com.quadeno.gg.ggsigninsdk.analytics

import vn.com.quadeno.gg.ggsigninsdk.GgEnvironment

object InternalAnalyticConfiguration {

    // region Private Variables

    private var environment: GgEnvironment = if (isDebug()) {
        GgEnvironment.DEVELOPMENT
    } else {
        GgEnvironment.PRODUCTION
    }

    private var maxPendingTimeAnalyticEventSent = 10000L // ms

    /**
     * Count of pending events that triggers an immediate send. At 0 or 1, every event is sent on
     * its own.
     */
    private var maxAnalyticEventSentCount = 20

    /**
     * Number of retries after the first attempt, so by default a batch is posted at most twice.
     */
    private var retryAnalyticEventSentCount = 1

    private var startEventId = "00.000.000"

    // endregion Private Variables

    // region Constants

    const val API_TIMEOUT_MILLIS: Long = 10 * 1000
    /**
     * Fixed wait before each retry of a failed batch. GgAnalyticConfiguration offers no setting
     * for it.
     */
    const val DELAY_ANALYTIC_RETRY_MILLIS: Long = 10 * 1000 // 10 seconds

    // endregion Constants

    // region Public Functions

    fun isDebug(): Boolean {
        // Returning false makes the initial environment PRODUCTION. DEVELOPMENT is reached only
        // through setEnvironment.
        return false
    }

    fun getEnvironment(): GgEnvironment {
        return environment
    }

    fun getMaxPendingTimeAnalyticEventSent(): Long {
        return maxPendingTimeAnalyticEventSent
    }

    fun getMaxAnalyticEventSentCount(): Int {
        return maxAnalyticEventSentCount
    }

    fun getStartEventId(): String {
        return startEventId
    }

    fun setEnvironment(environment: GgEnvironment) {
        InternalAnalyticConfiguration.environment = environment
    }

    fun setMaxPendingTimeAnalyticEventSent(maxPending: Long) {
        maxPendingTimeAnalyticEventSent = maxPending
    }

    fun setMaxAnalyticEventSentCount(maxAnalyticEventSentCount: Int) {
        InternalAnalyticConfiguration.maxAnalyticEventSentCount = maxAnalyticEventSentCount
    }

    fun setRetryAnalyticEventSentCount(retryAnalyticEventSentCount: Int) {
        InternalAnalyticConfiguration.retryAnalyticEventSentCount = retryAnalyticEventSentCount
    }

    fun setStartEventId(startEventId: String) {
        InternalAnalyticConfiguration.startEventId = startEventId
    }

    fun getRetryAnalyticEventSentCount(): Int {
        return retryAnalyticEventSentCount
    }

    fun getTrackingDomain(): String {
        return when (environment) {
            GgEnvironment.DEVELOPMENT -> "https://test-et.analytics.example"
            GgEnvironment.SANDBOX -> "https://stg-et.analytics.example"
            GgEnvironment.PRODUCTION -> "https://et.analytics.example"
        }
    }

    // endregion Public Functions
}
