/*
 * Whether the game shows the in-app messages itself (it asked for them) or leaves that to the SDK.
 */
package vng.com.sdk.internal.core.helper

object GameControl {
    @Volatile
    private var gameControlled = false

    @JvmStatic
    fun isGameControlled(): Boolean = gameControlled

    @JvmStatic
    fun setGameControlled(value: Boolean) {
        gameControlled = value
    }
}
