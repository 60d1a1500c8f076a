package vn.com.quadeno.gg.ggsigninsdk.login

import android.content.Intent
import android.net.Uri
import vn.com.quadeno.gg.ggsigninsdk.common.GgSDKCoreInfoManager
import vn.com.quadeno.gg.ggsigninsdk.internal.GgSignInSDKInfoManager

/**
 * Builds the login page addresses. Every page gets the current state and the redirect address
 * (the deep link GgCustomTabActivity receives), so its result can be checked and delivered.
 */
internal object NavigationBuilder {
    const val REDIRECT_SCHEME_SUFFIX = ".ggsignin"
    const val REDIRECT_HOST = "oauth"

    var packageName: String = ""

    val redirectUri: String
        get() = "$packageName$REDIRECT_SCHEME_SUFFIX://$REDIRECT_HOST"

    fun isRedirect(url: String?): Boolean = url?.startsWith(redirectUri) == true

    fun buildBrowserUrlLogin(loginInfo: LoginInfo): String {
        val base = when (loginInfo) {
            is LoginInfo.Gg -> Uri.parse(GgSDKCoreInfoManager.serviceUrl + "/oauth/authorize").buildUpon()
                .appendQueryParameter("client_id", GgSDKCoreInfoManager.appId)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("method", loginInfo.authMethod.name)
                .appendQueryParameter(
                    "methods",
                    GgSignInSDKInfoManager.supportedSignInMethods.joinToString(",") { it.name }
                )
                .appendQueryParameter("lang", GgSignInSDKInfoManager.language)
            is LoginInfo.Social -> Uri.parse(loginInfo.url).buildUpon()
            is LoginInfo.PlayNow -> Uri.parse(loginInfo.url).buildUpon()
        }
        return base.appendQueryParameter("redirect_uri", redirectUri)
            .appendQueryParameter("state", GgSignInSDKInfoManager.getState() ?: "")
            .build().toString()
    }

    /**
     * The GG app's own login screen, when the gg.app.package setting names that app; null
     * otherwise.
     */
    fun buildInAppIntent(loginInfo: LoginInfo): Intent? {
        val appPackage = GgSDKCoreInfoManager.setting(GgSDKCoreInfoManager.KEY_APP_PACKAGE)
        if (appPackage.isEmpty() || loginInfo !is LoginInfo.Gg) return null
        return Intent(Intent.ACTION_VIEW, Uri.parse(buildBrowserUrlLogin(loginInfo))).setPackage(appPackage)
    }
}
