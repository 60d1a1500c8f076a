/*
 * Entry point for QoS logging. initialize must run first: getQosService returns null until
 * QosInfoManager is initialized, and logEvent calls made before then are silently dropped. The
 * QosService is created on first use and reused afterwards.
 */
package vn.com.quadeno.gg.ggsigninsdk.qos

import android.content.Context
import vn.com.quadeno.gg.ggsigninsdk.GgEnvironment
import vn.com.quadeno.gg.ggsigninsdk.common.GgSDKCoreInfoManager

internal object QosLogger {
    private var qosService: QosService? = null
    var initialized = false
        private set

    /**
     * The service is created lazily, so QosApi.create reads the environment that setConfiguration
     * set, as long as that call came before the first event.
     */
    private fun getQosService(): QosService? {
        qosService?.let { return qosService }
        if (QosInfoManager.initialized.not()) {
            return null
        }
        qosService = QosService()
        return qosService
    }

    fun initialize(context: Context) {
        // Later calls are ignored, so the first context passed in is the one kept.
        if (initialized.not()) {
            this.initialized = true
            QosInfoManager.init(context)
            GgSDKCoreInfoManager.init(context)
        }
    }


    fun setClientInfo(clientInfo: QosClientInfo) {
        QosInfoManager.clientInfo = clientInfo
    }

    fun setConfiguration(configuration: QosConfiguration) {
        InternalQosConfiguration.environment =
            if (configuration.sandbox) GgEnvironment.SANDBOX else GgEnvironment.PRODUCTION
    }

    fun logEvent(eventId: String, sessionId: String?, metadata: String? = null) {
        getQosService()?.logEvent(eventId, sessionId, metadata)
    }

    var sessionIdCallback: (() -> String?)? = null
    fun logEvent(eventId: String, metadata: String? = null) {
        getQosService()?.logEvent(eventId, sessionIdCallback?.invoke(), metadata)
    }
}
