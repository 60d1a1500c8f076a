/*
 * A rewarded video the game asks to show: its IronSource placement and whether the ad SDK should
 * follow the network state.
 */
package vng.com.sdk.core.data.models

class RewardVideo(val placementName: String, val trackNetworkState: Boolean = false)
