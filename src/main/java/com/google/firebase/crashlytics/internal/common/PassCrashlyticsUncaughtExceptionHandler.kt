package com.google.firebase.crashlytics.internal.common

import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponent
import com.google.firebase.crashlytics.internal.settings.SettingsController
import vng.com.sdk.internal.core.helper.extensions.isSdkErrorTrace

/**
 * The process's uncaught-exception handler while the SDK's Crashlytics runs: a crash whose trace
 * is the SDK's is reported to the SDK's own Firebase app; every crash then goes on to the handler
 * that was installed before.
 */
class PassCrashlyticsUncaughtExceptionHandler(
    private val settingsController: SettingsController,
    private val defaultHandler: Thread.UncaughtExceptionHandler?,
    private val nativeComponent: CrashlyticsNativeComponent
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            if (throwable.isSdkErrorTrace()) {
                PassFirebaseCrashlytics.instance.logException(throwable)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }
}
