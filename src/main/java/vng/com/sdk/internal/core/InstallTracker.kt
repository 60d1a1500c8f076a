/*
 * Waits for SDK setup, optionally sends an install event carrying the installation id (an empty
 * string when there is none), then always calls onComplete.
 */
package vng.com.sdk.internal.core

import vng.com.sdk.VGSDKAnalytics

internal class InstallTracker(
    private val sdkCore: SdkCore,
    private val reportInstall: Boolean,
    private val onComplete: () -> Unit
) {

    suspend fun run() {
        sdkCore.awaitSetup()
        if (reportInstall) {
            val properties = HashMap<String, Any>()
            properties["installation"] = sdkCore.installStore.getInstallationId() ?: ""
            VGSDKAnalytics.install(properties)
        }
        onComplete()
    }
}
