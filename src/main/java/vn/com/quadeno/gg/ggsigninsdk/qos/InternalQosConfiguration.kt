/*
 * Holds the QoS timing limits, batch size, retry count and target environment, which the QoS
 * classes read when they run; qosDomain picks the base URL from the environment.
 */
package vn.com.quadeno.gg.ggsigninsdk.qos

import vn.com.quadeno.gg.ggsigninsdk.GgEnvironment
import kotlin.text.contains

internal object InternalQosConfiguration {
    const val API_TIMEOUT_MILLIS = 10_000L
    const val DELAY_QOS_RETRY_MILLIS = 10_000L
    var maxPendingTimeQosEventSent = 1000L
    var maxQosEventSentCount = 20
    var retryQosEventSentCount: Int = 1
    /**
     * Starts from isDebug(); QosLogger.setConfiguration later replaces it with SANDBOX or
     * PRODUCTION.
     */
    var environment = if (isDebug()) GgEnvironment.DEVELOPMENT else GgEnvironment.PRODUCTION

    fun isDebug(): Boolean {
        return "passsdkvnVnggamesidLegacygoogle".contains("dev")
    }

    val qosDomain: String
        get() = when (environment) {
            GgEnvironment.DEVELOPMENT -> "https://test-et.vnggames.app"
            GgEnvironment.SANDBOX -> "https://stg-et.vnggames.app"
            GgEnvironment.PRODUCTION -> "https://et.vnggames.app"
        }
}
