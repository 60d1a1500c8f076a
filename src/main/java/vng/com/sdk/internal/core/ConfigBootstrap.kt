/*
 * Starts or restarts Apollo discovery for a user. With reset, it refreshes the in-app message
 * store and, once the game config arrives, clears telemetry, session state and use cases. Missing,
 * disabled or incomplete boot info stops it before that. It then configures Telemetry, starts the
 * use cases and replaces any running job with a new RetryLoop.
 */
package vng.com.sdk.internal.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.internal.core.helper.Telemetry
import vng.com.sdk.internal.core.helper.extensions.awaitValue

internal class ConfigBootstrap(
    private val sdkCore: SdkCore,
    private val userInfo: UserInfo,
    private val reset: Boolean
) {

    suspend fun run(scope: CoroutineScope) {
        if (reset) {
            sdkCore.inAppMessageStore.refresh()
        }

        val config = awaitValue(sdkCore.gameConfig)
        val bootInfo = config.bootInfo ?: return
        if (!bootInfo.isEnabled || !bootInfo.isComplete) return

        val gameContext = if (reset) sdkCore.gameContext else null
        if (reset) {
            Telemetry.reset()
            sdkCore.sessionState.value = null
            sdkCore.useCases().reset()
        }
        
        Telemetry.configure(bootInfo.appId, bootInfo.clientKey)

        val useCases = sdkCore.useCases()
        useCases.start()

        // Cancelling first keeps a single RetryLoop per sdkCore.
        sdkCore.activeJob?.cancel()
        sdkCore.activeJob = scope.launch {
            RetryLoop(sdkCore, userInfo, bootInfo, gameContext).run()
        }
    }
}
