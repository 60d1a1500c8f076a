/*
 * The game's and the SDK's analytics events. Each goes to the SDK's analytics trackers (the core's
 * SdkAnalyticsTracker, which hands it to the sign-in SDK's analytics), under its event name, with
 * its values as parameters; an event for chosen platforms goes to those platforms' trackers only.
 */
package vng.com.sdk

import android.util.Log

import vng.com.sdk.core.data.models.TrackingType
import vng.com.sdk.core.data.models.VGSDKAnalyticsProvider
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.enums.LoginType
import vng.com.sdk.core.data.models.VGSDKAnalyticsPlatform
import vng.com.sdk.internal.core.enums.AnalyticsEvent

object VGSDKAnalytics {

    private const val TAG = "VGSDKAnalytics"

    /**
     * Reports the first start after install.
     */
    @JvmStatic
    fun install(properties: Map<String, Any?>) = track("install", properties)

    /**
     * An event of the SDK itself (a use case's result), under its event name.
     */
    @JvmStatic
    fun customEvent(eventName: AnalyticsEvent.AnalyticsEventName?, params: HashMap<String, Any>) =
        eventName?.let { track(it.value, params) }

    /**
     * A custom event of the game, under the game's own name.
     */
    @JvmStatic
    fun miscCustomEvent(eventName: String, params: Map<String, Any?>) = track(eventName, params)

    /**
     * A custom event sent to the given platforms, each with its prefix before the name.
     */
    @JvmStatic
    fun sendCustomEvent(eventName: String, params: Map<String, Any?>, vararg platforms: VGSDKAnalyticsPlatform) =
        track(eventName, params, *platforms.map {
            when (it.provider) {
                VGSDKAnalyticsProvider.appsFlyer -> TrackingType.APPSFLYER(it.prefix)
                VGSDKAnalyticsProvider.facebook -> TrackingType.FACEBOOK(it.prefix)
            }
        }.toTypedArray())

    /**
     * A new role was created.
     */
    @JvmStatic
    fun nruCreateRoleSuccess(roleId: String, serverId: String, params: Map<String, Any?>?) =
        track("nru_create_role_success", roleParams(roleId, serverId, params))

    /**
     * The player entered the game with a role.
     */
    @JvmStatic
    fun miscConfigAnalytics(roleId: String, roleName: String) =
        track("misc_config_analytics", mapOf("role_id" to roleId, "role_name" to roleName))

    /**
     * A role reached a new level.
     */
    @JvmStatic
    fun mdaLevelUp(roleId: String, serverId: String, level: String, params: Map<String, Any?>?) =
        track("mda_level_up", roleParams(roleId, serverId, params) + ("level" to level))

    /**
     * The player started buying an item.
     */
    @JvmStatic
    fun mdaBuyItem(
        roleId: String,
        serverId: String,
        itemId: String,
        itemName: String,
        amount: String,
        currency: String,
        quantity: String,
        params: Map<String, Any?>
    ) = track("mda_buy_item", roleParams(roleId, serverId, params) + itemParams(itemId, itemName, amount, currency) + ("quantity" to quantity))

    /**
     * The player bought an item in the store.
     */
    @JvmStatic
    fun iapPurchasedItem(
        roleId: String,
        serverId: String,
        itemId: String,
        itemName: String,
        amount: String,
        currency: String,
        params: Map<String, Any?>
    ) = track("iap_purchased_item", roleParams(roleId, serverId, params) + itemParams(itemId, itemName, amount, currency))

    /**
     * A step of the login flow.
     */
    @JvmStatic
    fun loginFlowTracking(type: LoginType?, step: AnalyticsEvent.PolicyChoice, params: Map<String, Any?>?) {
        if (!SdkCore.isInitialized()) return
        SdkCore.getInstance().locator.analytics.forEach { it.trackLoginFlow(type, step, params?.let { p -> HashMap(p) }) }
    }

    private fun roleParams(roleId: String, serverId: String, params: Map<String, Any?>?): Map<String, Any?> =
        params.orEmpty() + mapOf("role_id" to roleId, "server_id" to serverId)

    private fun itemParams(itemId: String, itemName: String, amount: String, currency: String): Map<String, Any?> =
        mapOf("item_id" to itemId, "item_name" to itemName, "amount" to amount, "currency" to currency)

    private fun track(event: String, params: Map<String, Any?>, vararg types: TrackingType = arrayOf(TrackingType.ALL)) {
        if (!SdkCore.isInitialized()) {
            Log.w(TAG, "$event dropped: the SDK is not started")
            return
        }
        SdkCore.getInstance().locator.analytics.forEach { it.trackEventWithDefaults(event, HashMap(params), *types) }
    }
}
