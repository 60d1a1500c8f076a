/*
 * The publisher SDK's core: made once by [init] with the application's context (the application
 * calls SdkCore.init(this) in onCreate), it owns the [vng.com.sdk.internal.core.ServiceLocator].
 * The locator is reached under several names (SdkCore.ServiceLocator.getInstance(), .instance(),
 * .get(), SdkCore.serviceLocator.container, SdkCore.di(), SdkCore.component(), SdkCore.container()).
 */
package vng.com.sdk.internal.core

import android.content.Context
import com.google.firebase.components.PassCrashlyticsRegistrar
import vng.com.sdk.internal.core.helper.Logger2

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
            core?.takeIf { it.getAppContext() === app } ?: SdkCore(app).also { core = it; startCrashReporting() }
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
