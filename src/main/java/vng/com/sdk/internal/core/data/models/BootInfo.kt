/*
 * The boot config the server sends at start, and its parts.
 */
package vng.com.sdk.internal.core.data.models

import com.google.gson.annotations.SerializedName
import vng.com.sdk.internal.core.enums.LoginType

class BootInfo(
    @SerializedName("bann") val bann: Bann? = null,
    @SerializedName("notify") val notify: Notify? = null,
    @SerializedName("local_push") val localPush: LocalPush? = null,
    @SerializedName("login_channel") val loginChannel: LoginChannel? = null,
    @SerializedName("appsflyer") val appsflyer: Appsflyer? = null,
    @SerializedName("translate") val translate: Translate? = null,
    @SerializedName("vn_policy_13") val policy13: Policy13? = null,
    @SerializedName("secure_account_status") val secureAccountStatus: Int = 0,
    @SerializedName("is_app_inbox_support_pill") val isAppInboxSupportPill: Boolean = false,
    @SerializedName("is_enable_app_inbox") val isEnableAppInbox: Boolean = false,
    @SerializedName("app_inbox_dismiss_config") val appInboxDismissConfig: Any? = null,
    @SerializedName("app_inbox_type") val appInboxType: Any? = null,
    @SerializedName("force") val force: Boolean = false,
    @SerializedName("ping_playing_time") val pingPlayingTime: PingPlayingTime? = null,
) : ModelInfoImpl() {
    /** False when read from the local store. */
    @SerializedName("is_from_network")
    var isFromNetwork: Boolean = true
        private set

    fun setFromCache(fromCache: Boolean) {
        isFromNetwork = !fromCache
    }

    fun policy13(): Policy13? = policy13

    /** In-app messages are shown when the boot config enables them. */
    val showInAppMessage: Boolean? get() = isEnableAppInbox

    /** The in-app message bootstrap runs when the boot config enables in-app messages. */
    val isEnabled: Boolean get() = isEnableAppInbox

    /** The app's id and key at the in-app message service: the game's own (its manifest settings). */
    val appId: String? get() = game()?.gameId
    val clientKey: String? get() = game()?.clientKey

    /** Complete when the game has both. */
    val isComplete: Boolean get() = !appId.isNullOrBlank() && !clientKey.isNullOrBlank()

    private fun game(): GameInfo? =
        if (vng.com.sdk.internal.core.SdkCore.isInitialized()) vng.com.sdk.internal.core.SdkCore.getInstance().locator.gameInfo else null
}

data class Bann(val counter: Int? = null)

data class Notify(val message: String? = null)

data class LocalPush(
    @SerializedName("update_time") val updateTime: Long? = null,
    val items: List<LocalPushItem>? = null,
)

data class LocalPushItem(val content: String? = null, val timer: Long = 0)

data class LoginChannel(val id: String? = null, val items: List<ItemData>? = null)

data class ItemData(
    val priority: Int = 0,
    val order: Int = 0,
    @SerializedName("type") val loginType: LoginType = LoginType.UNKNOWN,
    var buttonMode: LoginButtonMode? = null,
) {
    val mode: LoginButtonMode? get() = buttonMode
}

enum class LoginButtonMode {
    DIM, LONG, SHORT, SHORT_WITHOUT_TEXT;

    companion object {
        /** The button of a login channel, drawn as [mode] says (no mode: LONG). */
        fun create(mode: LoginButtonMode?, context: android.content.Context, loginType: LoginType): vng.com.sdk.internal.core.ui.views.LoginButton =
            vng.com.sdk.internal.core.ui.views.LoginButton(context, loginType).also { it.loginButtonMode = mode ?: LONG }
    }
}

data class Appsflyer(@SerializedName("min_time_between_sessions") val minTimeBetweenSessions: Long? = null)

data class Translate(val enabled: Boolean = false)

data class Policy13(@SerializedName("is_required") val isRequired: Boolean = false)

data class InAppMessageBootInfo(@SerializedName("is_enabled") val isEnabled: Boolean = false)

data class AppInboxBootInfo(
    @SerializedName("dismiss_config") val dismissConfig: Any? = null,
    val type: Any? = null,
)

data class PingPlayingTime(val interval: Long? = null)
