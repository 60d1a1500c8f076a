/*
 * Old name of the rewarded-video listener (same events as vng.com.gtsdk.LevelPlayRewardedVideoListener).
 */
package vng.com.gtsdk.ironsource

interface PinLevelPlayRewardedVideoListener : vng.com.gtsdk.LevelPlayRewardedVideoListener
