/*
 * The publisher SDK's core: made once by [init] with the application's context (the application
 * calls SdkCore.init(this) in onCreate), it owns the [vng.com.sdk.internal.core.ServiceLocator].
 * The locator is reached under several names (SdkCore.ServiceLocator.getInstance(), .instance(),
 * .get(), SdkCore.serviceLocator.container, SdkCore.di(), SdkCore.component(), SdkCore.container()).
 * Once made, it reports the install (first start only) and bootstraps in-app messages at each login.
 */
package vng.com.sdk.internal.core

import android.content.Context
import com.google.firebase.components.PassCrashlyticsRegistrar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import vng.com.sdk.core.data.models.TrackingType
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.core.data.models.VGSDKGameContext
import vng.com.sdk.internal.core.data.models.ApolloDiscoveryData
import vng.com.sdk.internal.core.domain.requests.ApolloTrackingSchemaRequest
import vng.com.sdk.internal.core.domain.usecases.ApolloTrackingUseCase
import vng.com.sdk.internal.core.domain.usecases.interfaces.ApolloTrackingUseCaseParam
import vng.com.sdk.internal.core.helper.Logger2
import vng.com.sdk.internal.core.helper.extensions.await
import vng.com.sdk.internal.core.platform.AuthPlatform

class SdkCore private constructor(context: Context) {
    val locator = vng.com.sdk.internal.core.ServiceLocator(context)

    /** The context to show things in: the activity in front, if any. */
    class ContextHolder internal constructor(private val locator: vng.com.sdk.internal.core.ServiceLocator) {
        fun getCurrentContext(): Context? = locator.activityProvider.currentActivity
    }

    fun getAppContext(): Context = locator.getContext()

    fun getContextHolder(): ContextHolder = ContextHolder(locator)

    /** Builds the object of [type] through the graph (a use case, a repository, ...). */
    fun <T> get(type: Class<T>): T = locator.get(type)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val useCaseSet by lazy { UseCases(locator) }
    val installStore by lazy { InstallStore(locator.preferences) }
    val inAppMessageStore get() = locator.get(vng.com.sdk.internal.core.data.models.InAppMessageStore::class.java)
    val gameConfig get() = locator.gameConfig
    val gameContext: VGSDKGameContext? get() = locator.currentGameContext
    val currentUser: UserInfo? get() = locator.userInfo

    /** The in-app message session found by the last discovery. */
    val sessionState = MutableStateFlow<ApolloDiscoveryData?>(null)

    /** The running in-app message retry loop (one per core). */
    @Volatile
    var activeJob: Job? = null

    fun useCases(): UseCases = useCaseSet

    /** Waits until the configs kept between runs are loaded. */
    suspend fun awaitSetup() {
        locator.gameConfig.await()
        locator.userConfig.await()
        locator.trackingConfig.await()
    }

    /** An event for [type]: Apollo's go to its tracking service, the others to the analytics trackers. */
    fun trackEvent(name: String, params: HashMap<String, Any>, type: TrackingType) {
        if (type !is TrackingType.APOLLO) return locator.analytics.forEach { it.trackEventWithDefaults(name, HashMap<String, Any?>(params), type) }
        val param = ApolloTrackingUseCaseParam(listOf(ApolloTrackingSchemaRequest(name, params)))
        scope.launch { locator.get(ApolloTrackingUseCase::class.java).execute(param).collect() }
    }

    /**
     * The core's own jobs: the sign-in platform's analytics session (its events are dropped until
     * one starts), install tracking, and the in-app message bootstrap for each user who logs in.
     */
    private fun start() {
        locator.get(AuthPlatform::class.java).startSession(hashMapOf())
        scope.launch { InstallTracker(this@SdkCore, !installStore.isReported) { installStore.markReported() }.run() }
        locator.loginListeners.add { user, _ -> scope.launch { ConfigBootstrap(this@SdkCore, user, activeJob != null).run(scope) } }
    }

    object ServiceLocator {
        @JvmStatic fun getInstance(): vng.com.sdk.internal.core.ServiceLocator = SdkCore.getInstance().locator
        @JvmStatic fun instance(): vng.com.sdk.internal.core.ServiceLocator = getInstance()
        @JvmStatic fun get(): vng.com.sdk.internal.core.ServiceLocator = getInstance()
    }

    class Holder internal constructor() {
        val container: vng.com.sdk.internal.core.ServiceLocator get() = getInstance().locator
    }

    companion object {
        @Volatile
        private var core: SdkCore? = null

        /** The core of the application [context] belongs to, made on the first call. */
        @JvmStatic
        fun init(context: Context): SdkCore = synchronized(this) {
            val app = context.applicationContext ?: context
            core?.takeIf { it.getAppContext() === app } ?: SdkCore(app).also { core = it; startCrashReporting(); it.start() }
        }

        /** The SDK's own crash reporting; it needs the app's default Firebase app, and is skipped without it. */
        private fun startCrashReporting() {
            try {
                PassCrashlyticsRegistrar()
            } catch (e: Exception) {
                Logger2.warn(Logger2.LogCategory.crashlytics(), "Crash reporting not started: ${e.message}")
            }
        }

        @JvmStatic
        fun getInstance(): SdkCore = core ?: throw IllegalStateException("SdkCore.init(context) has not been called")

        @JvmStatic
        fun isInitialized(): Boolean = core != null

        @JvmStatic
        val serviceLocator: Holder = Holder()

        @JvmStatic fun di(): vng.com.sdk.internal.core.ServiceLocator = getInstance().locator
        @JvmStatic fun component(): vng.com.sdk.internal.core.ServiceLocator = getInstance().locator
        @JvmStatic fun container(): vng.com.sdk.internal.core.ServiceLocator = getInstance().locator
    }
}
