/*
 * Holds caller-chosen analytic settings, each defaulting to the current internal value. The
 * numeric setters ignore negative values and keep the previous one. Nothing takes effect until the
 * object is passed to GgAnalytics.setConfiguration.
 */
package vn.com.quadeno.gg.ggsigninsdk.analytics

class GgAnalyticConfiguration {

    var sandbox = false // sandbox environment, default is false

    var maxPendingTimeAnalyticEventSent: Long = InternalAnalyticConfiguration.getMaxPendingTimeAnalyticEventSent() // ms
        set(value) {
            if (value >= 0) {
                field = value
            }
        }
    var maxAnalyticEventSentCount: Int = InternalAnalyticConfiguration.getMaxAnalyticEventSentCount()
        set(value) {
            if (value >= 0) {
                field = value
            }
        }
    var retryAnalyticEventSentFailedCount: Int = InternalAnalyticConfiguration.getRetryAnalyticEventSentCount()
        set(value) {
            if (value >= 0) {
                field = value
            }
        }
    var startEventId: String = InternalAnalyticConfiguration.getStartEventId()
}
