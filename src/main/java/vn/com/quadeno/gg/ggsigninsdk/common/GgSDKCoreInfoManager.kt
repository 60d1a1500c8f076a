package vn.com.quadeno.gg.ggsigninsdk.common

import android.content.Context
import android.util.Base64
import java.util.Properties

/**
 * The app's identity at the sign-in service and where that service is, read once from the asset
 * gg_signin.properties. A system property of the same key takes the place of the asset's value,
 * which is how a host or a test points the SDK at another service.
 */
object GgSDKCoreInfoManager {

    const val SETTINGS_FILE = "gg_signin.properties"
    const val KEY_SERVICE_URL = "gg.service.url"
    const val KEY_APP_ID = "gg.app.id"
    const val KEY_CLIENT_KEY = "gg.client.key"
    const val KEY_SANDBOX = "gg.sandbox"
    const val KEY_APP_PACKAGE = "gg.app.package"

    private val settings = Properties()

    var initialized = false
        private set

    fun init(context: Context) {
        if (initialized) return
        initialized = true
        try {
            context.applicationContext.assets.open(SETTINGS_FILE).use { settings.load(it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setting(key: String): String = (System.getProperty(key) ?: settings.getProperty(key) ?: "").trim()

    /**
     * Base URL of the sign-in service, without a trailing slash; empty when none is set.
     */
    val serviceUrl: String
        get() = setting(KEY_SERVICE_URL).trimEnd('/')

    val appId: String
        @JvmName("appIdValue") get() = setting(KEY_APP_ID)

    fun getAppId(): String = appId

    val basicTokenHeader: String
        @JvmName("basicTokenHeaderValue") get() = "Basic " + Base64.encodeToString(
            "$appId:${setting(KEY_CLIENT_KEY)}".toByteArray(), Base64.NO_WRAP
        )

    fun getBasicTokenHeader(): String = basicTokenHeader
}
