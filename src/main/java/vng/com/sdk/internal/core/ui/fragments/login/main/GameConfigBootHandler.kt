/*
 * Passes a game config's boot info, with the login type fixed at construction, to the login flow
 * fragment, and ignores configs without boot info.
 */
package vng.com.sdk.internal.core.ui.fragments.login.main

import vng.com.sdk.internal.core.data.models.GameConfig
import vng.com.sdk.internal.core.enums.LoginType

internal class GameConfigBootHandler(
    private val fragment: LoginFlowFragment,
    private val loginType: LoginType
) {
    suspend operator fun invoke(config: GameConfig) {
        val bootInfo = config.bootInfo ?: return

        fragment.handleBootInfo(bootInfo, loginType)
    }

}
