/*
 * The game's listener of rewarded videos.
 */
package vng.com.sdk.core.interfaces

interface PassLevelPlayRewardedVideoListener {
    /** The video could not be shown. */
    fun onFailed()

    fun failed() = onFailed()
}
