/*
 * One analytics service to send a custom event to, with the prefix put before the event name
 * there.
 */
package vng.com.sdk.core.data.models

/**
 * Analytics provider and event name prefix
 */
data class VGSDKAnalyticsPlatform(
    val provider: VGSDKAnalyticsProvider,
    val prefix: String
)
