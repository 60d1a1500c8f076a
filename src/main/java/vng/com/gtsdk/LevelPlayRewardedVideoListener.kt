/*
 * Rewarded-video events of the IronSource LevelPlay ads, as PASS.initIronSource reports them.
 */
package vng.com.gtsdk

interface LevelPlayRewardedVideoListener {
    fun onLevelPlayRewardedVideoReadyChange(isReady: Boolean)
    fun onLevelPlayRewardedVideoOpened()
    fun onLevelPlayRewardedVideoClosed()
    fun onLevelPlayRewardedVideoAdIsAvailable(isAvailable: Boolean)
    fun onLevelPlayRewardedVideoEarnedReward(placement: String, rewardName: String, rewardAmount: Int)
    fun onLevelPlayRewardedVideoShowFailed(errorCode: Int, message: String)
    fun onLevelPlayRewardedVideoClick()
}
