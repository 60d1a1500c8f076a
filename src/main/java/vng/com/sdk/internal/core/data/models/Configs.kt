/*
 * The configs the SDK keeps between runs: the game's (boot info, country, language, local pushes),
 * the users' (the signed-in user, one per login type, and who accepted the P13 policy) and the
 * tracking rows left by older versions.
 */
package vng.com.sdk.internal.core.data.models

import android.content.Context
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.internal.core.enums.LoginType

/** The game, as configured in the application's manifest meta-data. */
data class GameInfo(
    val gameId: String? = null,
    val gameCode: String? = null,
    val gameVersion: String? = null,
    val clientKey: String? = null,
    val aiHelp: AIHelpInfo? = null,
    val ironSource: IronSourceInfo? = null,
) {
    @Volatile
    var protectAccountCounter: Int = 0
        private set

    fun get(): GameInfo = this
    fun gameId(): String? = gameId
    fun gameVersion(): String? = gameVersion
    fun aiHelp(): AIHelpInfo? = aiHelp

    fun setProtectAccountCounter(counter: Int) {
        protectAccountCounter = counter
    }

    companion object {
        @JvmStatic
        fun fromContext(context: Context): GameInfo {
            val meta = try {
                @Suppress("DEPRECATION")
                context.packageManager.getApplicationInfo(context.packageName, android.content.pm.PackageManager.GET_META_DATA).metaData
            } catch (e: Exception) {
                null
            }
            val version = try {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (e: Exception) {
                null
            }
            return GameInfo(
                gameId = meta?.get("vgsdk.game_id")?.toString(),
                gameCode = meta?.get("vgsdk.game_code")?.toString(),
                gameVersion = version,
                clientKey = meta?.getString("vgsdk.client_key"),
                aiHelp = meta?.getString("vgsdk.aihelp_config")?.let { AIHelpInfo(it, true) },
                ironSource = meta?.getString("vgsdk.ironsource_app_key")?.let { IronSourceInfo(appKey = it) },
            )
        }
    }
}

data class AIHelpInfo(private val config: String?, private val enabled: Boolean) {
    fun config(): String? = config
    fun isEnabled(): Boolean = enabled
}

data class IronSourceInfo(
    val appKey: String? = null,
    val metaData: Map<String, Any>? = null,
    val adapterMetaData: Map<String, Map<String, Any>>? = null,
)

data class GameConfig(
    var bootInfo: BootInfo? = null,
    var ipInfo: IPInfo? = null,
    var language: String? = null,
    var cancelSpecificWorkers: Boolean = false,
    var workerIds: List<String>? = null,
    var isSetLocalPush: Boolean = false,
    var localPushIds: MutableList<String>? = null,
    var stringLists: HashMap<String, List<String>>? = null,
    /** The player's token for the publisher's web pages (the support page); null until one is given. */
    var token: String? = null,
    /** The id this installation of the SDK goes by, made once and kept with the config. */
    var deviceId: String = java.util.UUID.randomUUID().toString(),
    /** A device id the game gives of its own; null when it gives none. */
    var customDeviceId: String? = null,
) {
    fun ipInfo(): IPInfo? = ipInfo
    fun language(): String? = language
    fun token(): String? = token
    fun deviceId(): String = deviceId
    fun customDeviceId(): String? = customDeviceId

    /** A list saved under [key] (e.g. the denied permissions), or null when none was. */
    fun getStringList(key: String): MutableList<String>? = stringLists?.get(key)?.toMutableList()
}

data class UserConfig(
    var userInfo: UserInfo? = null,
    var usersByLoginType: HashMap<String, UserInfo>? = null,
    var policyAcceptedUsers: HashMap<String, Boolean>? = null,
) {
    val currentUser: UserInfo? get() = userInfo

    fun userInfo(): UserInfo? = userInfo

    /** A copy with [userId] recorded as having accepted the policy (or not). */
    fun withUser(userId: String, accepted: Boolean): UserConfig =
        copy(policyAcceptedUsers = HashMap(policyAcceptedUsers.orEmpty()).apply { put(userId, accepted) })

    fun isCached(userId: String?): Boolean = userId != null && policyAcceptedUsers?.get(userId) == true

    fun getUserByLoginType(loginType: LoginType?): UserInfo? = loginType?.let { usersByLoginType?.get(it.name) }

    /** Makes [userInfo] the signed-in user and the one kept for [loginType]. */
    fun applyUser(loginType: LoginType, userInfo: UserInfo) {
        this.userInfo = userInfo
        setUserByLoginType(loginType, userInfo)
    }

    fun setUserByLoginType(loginType: LoginType?, userInfo: UserInfo) {
        if (loginType == null) return
        usersByLoginType = HashMap(usersByLoginType.orEmpty()).apply { put(loginType.name, userInfo) }
    }
}

data class TrackingConfig(
    val policyRequests: List<PolicyRequest> = emptyList(),
    val events: Map<String, List<PassLogEvent>> = emptyMap(),
) {
    data class PolicyRequest(val params: Any? = null)
    data class PassLogEvent(val passLog: PassLogItem? = null)
}

/** The session token of a profile still being completed (DC form pending). */
class TokenStore {
    @Volatile
    private var token: String? = null

    fun currentToken(): String? = token

    fun setToken(value: String?) {
        token = value
    }
}

/** The run id of the login flow, sent with every login-flow event. */
class LogFlow {
    val ruid: String = java.util.UUID.randomUUID().toString()

    /** How the login screens were opened (quick login switches or binds the account); null for a plain login. */
    @Volatile
    var loginMode: LoginMode? = null

    fun getLoginParams(loginType: LoginType?, choice: vng.com.sdk.internal.core.enums.AnalyticsEvent.PolicyChoice): Map<String, Any> =
        hashMapOf("ruid" to ruid, "login_type" to (loginType?.name ?: ""), "flow_step" to choice.value)
}
