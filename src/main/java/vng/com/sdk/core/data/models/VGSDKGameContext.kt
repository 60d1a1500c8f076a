/*
 * The role and server the player has entered in the game.
 */
package vng.com.sdk.core.data.models

/**
 * Game context of the current player
 */
data class VGSDKGameContext(
    val roleId: String,
    val serverId: String
)
