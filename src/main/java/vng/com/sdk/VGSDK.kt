/*
 * Holds the game context: the role and server the player has entered. The core keeps it, and the
 * in-app message socket (the core's running ApolloDiscoveryUseCase) subscribes to the role's channel with it.
 */
package vng.com.sdk

import vng.com.sdk.core.data.models.VGSDKGameContext
import vng.com.sdk.internal.core.SdkCore

object VGSDK {

    private const val APOLLO = "vng.com.sdk.internal.core.domain.usecases.ApolloDiscoveryUseCase"

    /**
     * The context last set by the game; null before the player enters a server.
     */
    internal val gameContext: VGSDKGameContext?
        get() = if (SdkCore.isInitialized()) SdkCore.getInstance().locator.currentGameContext else null

    @JvmStatic
    fun setGameContext(context: VGSDKGameContext) {
        val locator = SdkCore.getInstance().locator
        if (isInBuild(APOLLO)) SdkCore.getInstance().useCases().subscribe(context) else locator.setGameContext(context)
    }

    private fun isInBuild(className: String): Boolean = try {
        Class.forName(className, false, VGSDK::class.java.classLoader)
        true
    } catch (e: ClassNotFoundException) {
        false
    }
}
