/*
 * Holds the SDK's shared state (context, game info, the configs, the current game context) and
 * its object graph, from which use cases, repositories and executors are built and injected.
 * The configs are read from the SDK's preferences in the background and written back on change.
 */
package vng.com.sdk.internal.core

import android.app.Application
import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.core.data.models.VGSDKGameContext
import vng.com.sdk.core.data.models.TrackingType
import vng.com.sdk.internal.core.analytic.AnalyticsTracker
import vng.com.sdk.internal.core.analytic.SdkAnalyticsTracker
import vng.com.sdk.internal.core.data.models.GameConfig
import vng.com.sdk.internal.core.data.models.GameInfo
import vng.com.sdk.internal.core.data.models.PingPlayingTime
import vng.com.sdk.internal.core.data.models.TrackingConfig
import vng.com.sdk.internal.core.data.models.UserConfig
import vng.com.sdk.internal.core.enums.AnalyticsEvent.AnalyticsEventName
import vng.com.sdk.internal.core.di.Bindings
import vng.com.sdk.internal.core.di.Graph
import vng.com.sdk.internal.core.di.components.CoreComponent
import vng.com.sdk.internal.core.domain.local.SdkLogDao
import vng.com.sdk.internal.core.helper.ActivityProvider
import vng.com.sdk.internal.core.helper.AsyncValue
import vng.com.sdk.internal.core.helper.Preferences
import vng.com.sdk.internal.core.helper.gson.GsonUtils

class ServiceLocator internal constructor(context: Context) {
    private val appContext: Context = context.applicationContext ?: context
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val graph = Graph()
    val preferences = Preferences(appContext)
    val activityProvider = ActivityProvider()
    var gameInfo: GameInfo = GameInfo.fromContext(appContext)
        set(value) {
            field = value
            graph.bindInstance(GameInfo::class.java, value)
        }
    val gameConfig = AsyncValue<GameConfig>()
    val userConfig = AsyncValue<UserConfig>()
    val trackingConfig = AsyncValue<TrackingConfig>()

    /** The role and server the player is in, as the game last reported it. */
    @Volatile
    var currentGameContext: VGSDKGameContext? = null

    @Volatile
    var pingPlayingTime: PingPlayingTime? = null
        private set

    val userInfo: UserInfo? get() = userConfig.currentValue()?.userInfo
    val currentUserInfo: UserInfo? get() = userInfo

    /** The user of the last login; the sign-in platform clears it when a new sign-in starts. */
    val userInfoFlow = MutableStateFlow<UserInfo?>(null)

    /** Told of each successful login: (user, whether the user acted). */
    val loginListeners = CopyOnWriteArrayList<(UserInfo, Boolean) -> Unit>()

    init {
        (appContext as? Application)?.registerActivityLifecycleCallbacks(activityProvider)
        graph.bindInstance(Context::class.java, appContext)
        graph.bindInstance(GameInfo::class.java, gameInfo)
        graph.bindInstance(Preferences::class.java, preferences)
        graph.bindInstance(ActivityProvider::class.java, activityProvider)
        graph.bindInstance(SdkLogDao::class.java, SdkLogDao(appContext))
        graph.bindInstance(asyncKey(GameConfig::class.java), gameConfig)
        graph.bindInstance(asyncKey(UserConfig::class.java), userConfig)
        graph.bindInstance(asyncKey(TrackingConfig::class.java), trackingConfig)
        Bindings.register(graph)
        scope.launch {
            load(gameConfig, GameConfig::class.java) { GameConfig() }
            load(userConfig, UserConfig::class.java) { UserConfig() }
            load(trackingConfig, TrackingConfig::class.java) { TrackingConfig() }
        }
    }

    private fun <T : Any> load(value: AsyncValue<T>, type: Class<T>, default: () -> T) {
        val key = "config_" + type.simpleName
        val stored = try {
            preferences.getString(key, null)?.let { GsonUtils.fromJson(it, type) }
        } catch (e: Exception) {
            null
        }
        if (value.currentValue() == null) value.set(stored ?: default())
        scope.launch {
            value.flow.filterNotNull().collect { preferences.putString(key, GsonUtils.toJson(it)) }
        }
    }

    fun getContext(): Context = appContext

    fun context(): Context = appContext

    /** The names the in-app message socket reads these by. */
    val contextSDK: Context get() = appContext

    fun gameInfo(): GameInfo = gameInfo

    fun userInfo(): UserInfo? = userInfo

    fun component(): CoreComponent = CoreComponent(graph)

    fun coreComponent(): CoreComponent = CoreComponent(graph)

    fun getComponentProvider(): CoreComponent = CoreComponent(graph)

    /** The component the in-app message socket injects itself from. */
    fun subcomponent(): CoreComponent = CoreComponent(graph)

    /** Builds (or returns) the object of [type] from the graph, e.g. a use case. */
    fun <T> get(type: Class<T>): T = graph.get(type)

    fun setGameContext(context: VGSDKGameContext?) {
        currentGameContext = context
    }

    fun setPingPlayingTime(value: PingPlayingTime) {
        pingPlayingTime = value
    }

    fun onLoginSuccess(userInfo: UserInfo, isActiveAction: Boolean) {
        userInfoFlow.value = userInfo
        loginListeners.forEach { it(userInfo, isActiveAction) }
    }

    /** The analytics trackers events go to. */
    val analytics: Trackers by lazy { Trackers(listOf<AnalyticsTracker>(graph.get(SdkAnalyticsTracker::class.java))) }

    class Trackers(trackers: List<AnalyticsTracker>) : List<AnalyticsTracker> by trackers {
        fun trackEvent(name: AnalyticsEventName, properties: HashMap<String, Any>, type: TrackingType) {
            forEach { it.trackEventWithDefaults(name.value, HashMap<String, Any?>(properties), type) }
        }
    }

    fun trackEvent(
        name: String = "sdk_custom_event",
        params: HashMap<String, String>,
        vararg types: TrackingType = arrayOf(TrackingType.ALL)
    ) {
        val values = HashMap<String, Any?>(params)
        analytics.forEach { it.trackEventWithDefaults(name, values, *types) }
    }

    companion object {
        internal fun asyncKey(type: Class<*>): String = AsyncValue::class.java.name + "<" + type.name + ">"

        @JvmStatic
        fun getInstance(): ServiceLocator = SdkCore.getInstance().locator

        @JvmStatic
        fun getLocator(): ServiceLocator = getInstance()
    }
}
