/*
 * The game's and the SDK's analytics events. The analytics back end is not in this build, so every
 * event is written to the log, with its parameters, and goes nowhere else.
 */
package vng.com.sdk

import android.util.Log

import vng.com.sdk.core.data.models.VGSDKAnalyticsPlatform
import vng.com.sdk.internal.core.enums.AnalyticsEvent

object VGSDKAnalytics {

    private const val TAG = "VGSDKAnalytics"

    /**
     * Reports the first start after install.
     */
    @JvmStatic
    fun install(properties: Map<String, Any?>) = log("install", properties)

    /**
     * An event of the SDK itself (a use case's result), under its event name.
     */
    @JvmStatic
    fun customEvent(eventName: AnalyticsEvent.AnalyticsEventName?, params: HashMap<String, Any>) =
        log("custom ${eventName?.value}", params)

    /**
     * A custom event of the game, under the game's own name.
     */
    @JvmStatic
    fun miscCustomEvent(eventName: String, params: Map<String, Any?>) = log("misc $eventName", params)

    /**
     * A custom event sent to the given platforms, each with its prefix before the name.
     */
    @JvmStatic
    fun sendCustomEvent(eventName: String, params: Map<String, Any?>, vararg platforms: VGSDKAnalyticsPlatform) =
        log("custom $eventName to ${platforms.joinToString { it.prefix + eventName }}", params)

    /**
     * A new role was created.
     */
    @JvmStatic
    fun nruCreateRoleSuccess(roleId: String, serverId: String, params: Map<String, Any?>?) =
        log("nruCreateRoleSuccess role=$roleId server=$serverId", params)

    /**
     * The player entered the game with a role.
     */
    @JvmStatic
    fun miscConfigAnalytics(roleId: String, roleName: String) =
        log("miscConfigAnalytics role=$roleId name=$roleName", null)

    /**
     * A role reached a new level.
     */
    @JvmStatic
    fun mdaLevelUp(roleId: String, serverId: String, level: String, params: Map<String, Any?>?) =
        log("mdaLevelUp role=$roleId server=$serverId level=$level", params)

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
    ) = log("mdaBuyItem role=$roleId server=$serverId item=$itemId ($itemName) $amount $currency x$quantity", params)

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
    ) = log("iapPurchasedItem role=$roleId server=$serverId item=$itemId ($itemName) $amount $currency", params)

    private fun log(event: String, params: Map<String, Any?>?) {
        Log.i(TAG, "$event ${params.orEmpty()} (analytics back end not in this build)")
    }
}
