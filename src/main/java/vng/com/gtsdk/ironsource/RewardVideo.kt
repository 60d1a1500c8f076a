/*
 * Old rewarded-video model; toNewRewardVideo gives the PASS one.
 */
package vng.com.gtsdk.ironsource

open class RewardVideo(val placementName: String, val trackNetworkState: Boolean = false) {

    fun toNewRewardVideo() = vng.com.sdk.core.data.models.RewardVideo(placementName, trackNetworkState)
}
