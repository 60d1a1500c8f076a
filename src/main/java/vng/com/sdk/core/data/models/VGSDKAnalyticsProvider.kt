/*
 * The analytics services an event can be sent to by name.
 */
package vng.com.sdk.core.data.models

/**
 * Analytics provider
 */
@Suppress("EnumEntryName")
enum class VGSDKAnalyticsProvider {
    appsFlyer,
    facebook
}
