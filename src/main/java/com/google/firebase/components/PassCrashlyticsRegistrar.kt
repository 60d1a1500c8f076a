/*
 * Sets up crash reporting for a second, separately named FirebaseApp that reuses the default app's
 * component runtime. The constructor injects dependencies, then, only when the Crashlytics
 * registrar class is present, reads the default app's private componentRuntime and passes it to
 * buildCrashlytics. buildCrashlytics collects deferred native and analytics components and three
 * qualified executors. With Remote Config present, it fetches with a zero minimum interval and,
 * once the fetch finishes, overrides the switch and the three options from remote keys; without
 * Remote Config, the field values are used directly. Both paths start an app named "PASSSDK" and
 * hand it to PassFirebaseCrashlytics.instance.initialize.
 */
package com.google.firebase.components

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.analytics.connector.AnalyticsConnector
import com.google.firebase.annotations.concurrent.Background
import com.google.firebase.annotations.concurrent.Blocking
import com.google.firebase.annotations.concurrent.Lightweight
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponent
import com.google.firebase.crashlytics.internal.common.PassFirebaseCrashlytics
import com.google.firebase.inject.Deferred
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import java.util.concurrent.ExecutorService
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.helper.AsyncValue
import vng.com.sdk.internal.core.helper.extensions.hasClass
import vng.com.sdk.internal.core.helper.extensions.hasText
import vng.com.sdk.internal.core.helper.extensions.observe
import vng.com.sdk.internal.core.helper.extensions.readFieldByName

class PassCrashlyticsRegistrar {

    /**
     * Replaced by the "pass_enableCollectCrash" remote value when Remote Config is present; false
     * stops setup before any app is created.
     */
    var enableCollectCrash = true
    /**
     * appId, projectId and apiKey keep these values whenever the remote key is absent, blank or
     * unreadable.
     */
    var appId = "YOUR_FIREBASE_APP_ID"
    var projectId = "your-firebase-project-id"
    var apiKey = "YOUR_FIREBASE_API_KEY"

    /**
     * gameId and gameConfig are filled by the injector in init; reading either before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var gameId: String
    lateinit var gameConfig: AsyncValue<*>

    init {
        // Injection must come first, because the callbacks in buildCrashlytics read gameId and
        // gameConfig.
        SdkCore.ServiceLocator.instance().component().crashlyticsComponentBuilder().build().injectRegistrar(this)

        //create firebase crashlytics
        if(hasClass("com.google.firebase.crashlytics.CrashlyticsRegistrar")) {
            // getInstance returns the default app and throws IllegalStateException if it has not
            // been initialized.
            val firebaseApp = FirebaseApp.getInstance()
            val componentRuntime = firebaseApp.javaClass.readFieldByName("componentRuntime", firebaseApp)
            buildCrashlytics(componentRuntime as ComponentRuntime)
        }
    }

    fun buildCrashlytics(componentRuntime: ComponentRuntime) {
        val crashlyticsNativeComponentDeferred: Deferred<CrashlyticsNativeComponent> =
            componentRuntime.getDeferred(CrashlyticsNativeComponent::class.java)
        val analyticsConnectorDeferred: Deferred<AnalyticsConnector> =
            componentRuntime.getDeferred(AnalyticsConnector::class.java)
        // These keys select the ExecutorService bound to each annotation; they are resolved from
        // the runtime only when initialize is called.
        val backgroundExecutor = Qualified.qualified(
            Background::class.java, ExecutorService::class.java
        )
        val blockingExecutor = Qualified.qualified(Blocking::class.java, ExecutorService::class.java)
        val lightweightExecutor = Qualified.qualified(
            Lightweight::class.java, ExecutorService::class.java
        )

        if(hasClass("com.google.firebase.remoteconfig.FirebaseRemoteConfig")) {
            val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
            // Fetch without a minimum interval
            val remoteConfigSettings: FirebaseRemoteConfigSettings =
                FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(0)
                    .build()
            // continueWithTask chains the steps, so fetchAndActivate starts only after the
            // zero-interval settings are applied.
            val task: Task<Boolean?> = firebaseRemoteConfig.setConfigSettingsAsync(remoteConfigSettings)
                .continueWithTask { firebaseRemoteConfig.fetchAndActivate() }

            //setup
            val updateCompleted = fun(activate: Boolean) {
                val allConfigs = firebaseRemoteConfig.all
                // Each cast matches the type of the default passed in, because getConfigValue
                // returns either a value converted to that type or the default itself.
                enableCollectCrash = getConfigValue(allConfigs, enableCollectCrash, "pass_enableCollectCrash") as Boolean
                appId = getConfigValue(allConfigs, appId, "pass_crash_appId") as String
                projectId = getConfigValue(allConfigs, projectId, "pass_crash_projectId") as String
                apiKey = getConfigValue(allConfigs, apiKey, "pass_crash_apiKey") as String
                // When disabled, PassFirebaseCrashlytics is never initialized, so its logException
                // only logs locally.
                if (!enableCollectCrash) return

                gameConfig.observe { }

                val options = FirebaseOptions.Builder()
                    .setApplicationId(appId)
                    .setProjectId(projectId)
                    .setApiKey(apiKey)
                    .build()
                // Firebase rejects a second initializeApp with the same name, so this path can run
                // only once per process.
                val firebaseApp = FirebaseApp.initializeApp(componentRuntime.get(FirebaseApp::class.java).applicationContext, options, "PASSSDK")

                PassFirebaseCrashlytics.instance.initialize(
                    firebaseApp
                    ,gameId
                    ,crashlyticsNativeComponentDeferred
                    ,analyticsConnectorDeferred
                    ,componentRuntime[backgroundExecutor]
                    ,componentRuntime[blockingExecutor]
                    ,componentRuntime[lightweightExecutor]
                )

            }
            // Runs when the fetch ends either way; after a failure (e.g. offline) the values that are
            // active, else the defaults above, are read. A null result counts as false.
            task.addOnCompleteListener { done: Task<Boolean?> ->
                updateCompleted.invoke(done.isSuccessful && done.result == true)
            }

        } else {
            //setup
            val updateCompleted = fun(activate: Boolean) {
                // Without Remote Config, the field values are used as they stand.
                val options = FirebaseOptions.Builder()
                    .setApplicationId(appId)
                    .setProjectId(projectId)
                    .setApiKey(apiKey)
                    .build()
                val firebaseApp = FirebaseApp.initializeApp(componentRuntime.get(FirebaseApp::class.java).applicationContext, options, "PASSSDK")

                PassFirebaseCrashlytics.instance.initialize(
                    firebaseApp
                    ,gameId
                    ,crashlyticsNativeComponentDeferred
                    ,analyticsConnectorDeferred
                    ,componentRuntime[backgroundExecutor]
                    ,componentRuntime[blockingExecutor]
                    ,componentRuntime[lightweightExecutor]
                )

            }
            // Runs right away on the constructing thread, not in a task callback.
            updateCompleted.invoke(true)
        }
    }

    companion object {
        /**
         * The runtime type of defaultValue picks the conversion. For example, with an Int default
         * of 5 and a remote value of "12", asLong gives 12, which becomes the Int 12. Defaults of
         * other types, such as Double, always come back unchanged. A failed conversion, such as
         * asBoolean on "maybe", is caught, printed and falls back to the default.
         */
        fun getConfigValue(
            config: Map<String, FirebaseRemoteConfigValue>
            ,defaultValue: Any
            ,key: String
        ): Any {
            val value = config[key]
            if(value != null) {
                try {
                    when (defaultValue) {
                        is String -> {
                            val str = value.asString()
                            // A string that fails hasText falls out of the when and returns the
                            // default.
                            if(str.hasText()) return str
                        }
                        is Boolean -> return value.asBoolean()
                        is Long -> return value.asLong()
                        is Int -> return value.asLong().toInt()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return defaultValue
        }
    }
}
