/*
 * Holds the game context: the role and server the player has entered.
 */
package vng.com.sdk

import vng.com.sdk.core.data.models.VGSDKGameContext

object VGSDK {

    /**
     * The context last set by the game; null before the player enters a server.
     */
    @Volatile
    internal var gameContext: VGSDKGameContext? = null
        private set

    @JvmStatic
    fun setGameContext(context: VGSDKGameContext) {
        gameContext = context
    }
}
