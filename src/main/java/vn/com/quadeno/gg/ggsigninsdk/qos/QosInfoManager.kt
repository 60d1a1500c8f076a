/*
 * Holds the device, app and client details that QosService puts on every event, plus the
 * application context given to init.
 */
package vn.com.quadeno.gg.ggsigninsdk.qos

import android.content.Context
import android.os.Build
import vn.com.quadeno.gg.ggsigninsdk.common.GgSDKCoreInfoManager

internal object QosInfoManager {
    const val SOURCE = "2"
    const val PLATFORM = "2"
    var applicationContext: Context? = null
        private set

    /**
     * Lazy values are computed when first read and stay fixed for the process; for example,
     * manufacturer "Acme" and model "X1" give "Acme X1".
     */
    val deviceModel by lazy {
        String.format("%s %s", Build.MANUFACTURER, Build.MODEL)
    }
    val appId by lazy {
        GgSDKCoreInfoManager.getAppId()
    }
    val authorizationTokenHeader by lazy {
        GgSDKCoreInfoManager.getBasicTokenHeader()
    }
    val deviceOsVersion by lazy {
        Build.VERSION.RELEASE
    }
    var initialized: Boolean = false
        private set

    /**
     * Starts with an empty version name until QosLogger.setClientInfo replaces it.
     */
    var clientInfo = QosClientInfo("")

    fun init(context: Context) {
        this.initialized = true
        this.applicationContext = context
    }
}
