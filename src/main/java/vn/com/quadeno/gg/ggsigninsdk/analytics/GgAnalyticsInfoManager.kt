/*
 * Holds the device, locale and app details stamped onto every event, along with the context and
 * initialized flag that gate creation of the analytics service. Most values are lazy: each is read
 * on first access and then kept, even if the locale or core info changes later.
 */
package vn.com.quadeno.gg.ggsigninsdk.analytics

import android.content.Context
import android.os.Build
import java.util.Locale
import vn.com.quadeno.gg.ggsigninsdk.common.GgSDKCoreInfoManager

internal object GgAnalyticsInfoManager {

    const val PLATFORM = "2"

    var applicationContext: Context? = null
        private set

    var initialized = false
        private set

    var clientInfo: AnalyticClientInfo = AnalyticClientInfo("", "")

    val appId: String by lazy {
        GgSDKCoreInfoManager.appId
    }

    val authorizationTokenHeader: String by lazy {
        GgSDKCoreInfoManager.basicTokenHeader
    }

    val deviceModel: String by lazy {
        "${Build.MANUFACTURER} ${Build.MODEL}"
    }

    @Suppress("DEPRECATION")
    val languageCode: String by lazy {
        Locale.getDefault().language
    }

    val countryCode: String? by lazy {
        // If first read before init sets the context, this is null, and that null stays cached.
        applicationContext?.let { it.resources.configuration.locales[0].country }
    }

    val deviceOsVersion: String by lazy {
        Build.VERSION.RELEASE
    }

    fun init(context: Context) {
        initialized = true
        applicationContext = context
    }
}
