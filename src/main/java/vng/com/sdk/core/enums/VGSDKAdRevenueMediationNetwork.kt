/*
 * The ad mediation network an ad revenue came through.
 */
package vng.com.sdk.core.enums

enum class VGSDKAdRevenueMediationNetwork { IRONSOURCE, APPLOVIN_MAX, ADMOB, OTHER }
