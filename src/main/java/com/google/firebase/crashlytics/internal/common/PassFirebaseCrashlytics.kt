/*
 * Builds a Crashlytics core for a given FirebaseApp by calling non-public constructors of
 * Crashlytics internals through reflection, then installs the SDK's own uncaught exception handler
 * and records exceptions tagged with user and game keys. initialize creates the shared file store,
 * data collection arbiter, id manager, deferred proxies and workers, and feeds them all into the
 * core. If the core cannot be built, it returns early and both fields stay null. Otherwise it
 * loads settings, swaps the default exception handler, starts background initialization and wraps
 * the core in a FirebaseCrashlytics. logException relies on those fields, so it only logs locally
 * until initialize has fully succeeded.
 */
package com.google.firebase.crashlytics.internal.common

import android.content.Context
import android.os.Build
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.connector.AnalyticsConnector
import com.google.firebase.components.ComponentRuntime
import com.google.firebase.crashlytics.AnalyticsDeferredProxy
import com.google.firebase.crashlytics.CustomKeysAndValues
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponent
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponentDeferredProxy
import com.google.firebase.crashlytics.internal.DevelopmentPlatformProvider
import com.google.firebase.crashlytics.internal.Logger
import com.google.firebase.crashlytics.internal.analytics.AnalyticsEventLogger
import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbSource
import com.google.firebase.crashlytics.internal.concurrency.CrashlyticsWorkers
import com.google.firebase.crashlytics.internal.metadata.AnrUtils
import com.google.firebase.crashlytics.internal.network.HttpRequestFactory
import com.google.firebase.crashlytics.internal.persistence.PassFileStore
import com.google.firebase.crashlytics.internal.settings.SettingsController
import com.google.firebase.inject.Deferred
import com.google.firebase.installations.FirebaseInstallationsApi
import com.google.firebase.remoteconfig.interop.FirebaseRemoteConfigInterop
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.ExecutorService
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.data.models.UserConfig
import vng.com.sdk.internal.core.helper.AsyncValue
import vng.com.sdk.internal.core.helper.Logger2
import vng.com.sdk.internal.core.helper.extensions.invokeMethodByName
import vng.com.sdk.internal.core.helper.extensions.logError
import vng.com.sdk.internal.core.helper.extensions.readFieldByName
import vng.com.sdk.internal.core.helper.extensions.writeFieldByName

class PassFirebaseCrashlytics {
    /**
     * Set only at the end of a successful initialize; while null, logException attaches no custom
     * keys.
     */
    var crashlytics: FirebaseCrashlytics? = null
    /**
     * Assigned right after crashlytics succeeds. If building the wrapper fails, it stays null even
     * though the exception handler is already installed.
     */
    var core: CrashlyticsCore? = null

    /**
     * Injected field used for the custom key. The gameId parameter of initialize is separate and
     * goes only into AppData.
     */
    lateinit var gameId: String
    lateinit var userConfig: AsyncValue<*>
    lateinit var gameVersion: String

    init {
        // Runs once, when the companion's instance is created.
        SdkCore.ServiceLocator.instance().component().crashlyticsComponentBuilder().build().injectCrashlytics(this)
    }

    fun logException(throwable: Throwable?) {
        crashlytics?.let {
            // The cast requires that userConfig currently holds a UserConfig. A null userInfo
            // gives the userId "" and the loginType 0.
            val userInfo: UserInfo? = (userConfig.currentValue() as UserConfig).userInfo()
            val userId = userInfo?.userId ?: ""
            val loginType = userInfo?.loginType?.code() ?: 0

            val customKeys = CustomKeysAndValues.Builder()
                .putString("userID", userId)
                .putInt("loginType", loginType)
                .putString("gameID", gameId)
                .putString("sdk_version", "3.19.0")
                .putString("game_version", gameVersion)
                .build()
            // Keys are set before recording so that they belong to the event recorded next.
            it.setCustomKeys(customKeys)
        }
        // Logged even when crashlytics is null, so local logs show exceptions that were not
        // uploaded.
        Logger2.logThrowable(Logger2.LogCategory.crashlytics(), "Exception recorded: ${throwable?.message}", throwable)
        // The safe call skips recording when initialize never set core.
        core?.logFatalException(throwable)
    }

    /**
     * Always returns this, whether or not setup succeeded; callers can tell the outcome only from
     * whether crashlytics and core are null.
     */
    fun initialize(
        firebaseApp: FirebaseApp
        ,gameId: String
        ,crashlyticsNativeComponentDeferred: Deferred<CrashlyticsNativeComponent>
        ,analyticsConnectorDeferred: Deferred<AnalyticsConnector>
        ,backgroundExecutorService: ExecutorService
        ,blockingExecutorService: ExecutorService
        ,lightweightExecutorService: ExecutorService
    ): PassFirebaseCrashlytics {
        val context: Context = firebaseApp.applicationContext
        val packageName = context.packageName
        // The same fileStore and dataCollectionArbiter instances are shared by the sessions
        // subscriber, the core and the settings controller.
        val fileStore = PassFileStore(context)
        val dataCollectionArbiter = DataCollectionArbiter(firebaseApp)
        val idManager = IdManager(
            context
            ,packageName
            ,firebaseApp.get(FirebaseInstallationsApi::class.java)
            ,dataCollectionArbiter
        )
        val crashlyticsNativeComponent = CrashlyticsNativeComponentDeferredProxy(crashlyticsNativeComponentDeferred)
        val analyticsDeferredProxy = AnalyticsDeferredProxy(analyticsConnectorDeferred)
        // Only the background and blocking executors go to the workers; the lightweight one serves
        // only the settings failure listener.
        val crashlyticsWorkers = CrashlyticsWorkers(backgroundExecutorService, blockingExecutorService)
        val breadcrumbSource: BreadcrumbSource = analyticsDeferredProxy.deferredBreadcrumbSource
        val analyticsEventLogger: AnalyticsEventLogger = analyticsDeferredProxy.analyticsEventLogger

        // Stays null if any reflective step below throws, which sends initialize to the early
        // return.
        var core: CrashlyticsCore? = null
        try {
            // Crashlytics internals are built through their non-public constructors
            val publishers = arrayOf(dataCollectionArbiter, fileStore)
            // Takes whichever constructor comes first. If its parameters do not match publishers,
            // newInstance throws, and the catch below handles it.
            val firebaseSessionsConstructor = CrashlyticsAppQualitySessionsSubscriber::class.java.declaredConstructors.first().also { it.isAccessible = true }
            val subscribe = firebaseSessionsConstructor.newInstance(*publishers) as CrashlyticsAppQualitySessionsSubscriber

            val sessionsDependencies = Class.forName("com.google.firebase.sessions.api.FirebaseSessionsDependencies")
            // A null receiver means a static method is called, registering the subscriber with the
            // sessions dependencies.
            sessionsDependencies.invokeMethodByName("register", null, subscribe)

            // Reads the runtime of the app passed in, not the default app, so Remote Config
            // interop resolves against that app.
            val componentRuntime = firebaseApp.javaClass.readFieldByName("componentRuntime", firebaseApp) as ComponentRuntime
            val remoteConfigDeferred = componentRuntime.getDeferred(FirebaseRemoteConfigInterop::class.java)
            val remoteConfigDeferredProxyClass = Class.forName("com.google.firebase.crashlytics.internal.RemoteConfigDeferredProxy")
            val remoteConfigDeferredProxyConstructor = remoteConfigDeferredProxyClass.declaredConstructors.first().also { it.isAccessible = true }
            val remoteConfigDeferredProxy = remoteConfigDeferredProxyConstructor.newInstance(remoteConfigDeferred)

            val crashlyticsCoreConstructor = CrashlyticsCore::class.java.declaredConstructors.first().also { it.isAccessible = true }
            // Reflection matches arguments by position, so this order must follow the
            // constructor's parameter order.
            val crashlyticsCoreParams = arrayOf(firebaseApp, idManager, crashlyticsNativeComponent, dataCollectionArbiter, breadcrumbSource, analyticsEventLogger, fileStore, subscribe, remoteConfigDeferredProxy, crashlyticsWorkers)
            core = crashlyticsCoreConstructor.newInstance(*crashlyticsCoreParams) as CrashlyticsCore
        } catch (e: Exception) {
            e.logError()
        }


        if (core == null) return this

        // Taken from the app passed in, so settings and reports use the registrar's appId rather
        // than the default app's.
        val appId: String = firebaseApp.options.applicationId
        val mappingFileId = CommonUtils.getMappingFileId(context)
        val buildIdInfoList: List<BuildIdInfo> = CommonUtils.getBuildIdInfo(context)
        Logger2.log(Logger2.LogCategory.crashlytics(), "Mapping file ID: $mappingFileId")

        for (buildIdInfo in buildIdInfoList) {
            Logger2.log(Logger2.LogCategory.crashlytics(), "Build id for ${buildIdInfo.libraryName} on ${buildIdInfo.arch}: ${buildIdInfo.buildId}")
        }
        val devPlatformProvider = DevelopmentPlatformProvider(context)
        val installerPackageName = idManager.installerPackageName
        val appData = AppData(
            appId
            ,mappingFileId
            ,buildIdInfoList
            ,installerPackageName
            ,"vng.com.sdk"
            ,gameId
            ,"3.19.0"
            ,devPlatformProvider
        )

        Logger2.log(Logger2.LogCategory.crashlytics(), "Installer package name: " + appData.installerPackageName)

        val httpRequestFactory = HttpRequestFactory()
        // Receives the same fileStore and arbiter as the core, so settings and collection state
        // are shared.
        val controller = SettingsController.create(
            context
            ,appData.googleAppId
            ,idManager
            ,httpRequestFactory
            ,appData.versionCode
            ,appData.versionName
            ,fileStore
            ,dataCollectionArbiter
        )
        // Settings load asynchronously on the workers, and setup continues without waiting; a
        // failure is only logged.
        controller.loadSettingsData(crashlyticsWorkers)
            .addOnFailureListener(lightweightExecutorService) { exception: Exception? ->
                Logger.getLogger().e("Error fetching settings.", exception)
            }

        // Read before the replacement below, so the previous handler is the one the new handler
        // receives.
        val defaultUncaughtExceptionHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()
        // The returned flag decides whether background initialization is started from here.
        val startupSynchronous = core!!.onPreExecute(appData, controller)

        val crashHandler = PassCrashlyticsUncaughtExceptionHandler(
            controller
            ,defaultUncaughtExceptionHandler
            ,crashlyticsNativeComponent
        )
        // Process-wide. A repeated initialize would capture this handler as the previous one,
        // chaining handlers.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)

        // Put the SDK's handler into the crash controller held by the core
        val crashControllerField = core!!.javaClass.readFieldByName("controller", core)
        if(crashControllerField != null) crashControllerField.javaClass.writeFieldByName("crashHandler", crashControllerField, crashHandler)

        if(startupSynchronous) {
            if(crashControllerField != null) {
                // On Android R and later with a controller, background initialization is passed to
                // AnrUtils.a as a callback; otherwise it starts directly.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    AnrUtils.a(context
                        ,fileStore
                        ,crashControllerField
                    ) { core?.doBackgroundInitializationAsync(controller) }
                } else {
                    core!!.doBackgroundInitializationAsync(controller)
                }
            } else {
                core!!.doBackgroundInitializationAsync(controller)
            }
        }

        try {
            // Wraps the core through FirebaseCrashlytics's non-public constructor.
            val firebaseCrashlyticsConstructor = FirebaseCrashlytics::class.java.declaredConstructors.first().also { it.isAccessible = true }
            val params = arrayOf(core)
            crashlytics = firebaseCrashlyticsConstructor.newInstance(*params) as FirebaseCrashlytics
            this.core = core
        } catch (e: IllegalAccessException) {
            Logger2.logThrowable(Logger2.LogCategory.crashlytics(), "Failed to initialize Crashlytics due to IllegalAccessException", e)
        } catch (e: InstantiationException) {
            Logger2.logThrowable(Logger2.LogCategory.crashlytics(), "Failed to initialize Crashlytics due to InstantiationException", e)
        } catch (e: InvocationTargetException) {
            Logger2.logThrowable(Logger2.LogCategory.crashlytics(), "Failed to initialize Crashlytics due to InvocationTargetException", e)
        }
        // Logged whether or not the wrapper was created.
        Logger2.logInfo(Logger2.LogCategory.crashlytics(), "Initialized Firebase Crashlytics " + CrashlyticsCore.getVersion() + " for vng.com.sdk")

        return this
    }
    
    companion object {
        /**
         * The single shared instance; the registrar reaches it through this property, and it is
         * created when the class is first used.
         */
        val instance = PassFirebaseCrashlytics()
    }
}
