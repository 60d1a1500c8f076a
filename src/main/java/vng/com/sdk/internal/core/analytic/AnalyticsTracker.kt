/*
 * One analytics destination of the SDK: the events and profile calls every tracker answers.
 */
package vng.com.sdk.internal.core.analytic

import android.os.Bundle
import java.util.Currency
import vng.com.sdk.core.data.models.TrackingType
import vng.com.sdk.core.enums.VGSDKAdRevenueMediationNetwork
import vng.com.sdk.internal.core.data.models.NotificationEvent
import vng.com.sdk.internal.core.enums.AnalyticsEvent.PolicyChoice
import vng.com.sdk.internal.core.enums.LoginType

/**
 * ServiceLocator wraps its trackers in Trackers, a list that forwards each event to every tracker
 * in turn, so a method added here must be implemented by each tracker.
 */
interface AnalyticsTracker {
    fun setLastEventName(lastEventName: String)
    /**
     * Trackers.trackEvent gives each tracker its own HashMap copy of the properties, but
     * ServiceLocator.trackEvent passes one shared map to all trackers, with TrackingType.ALL when
     * the caller names no types.
     */
    fun trackEventWithDefaults(eventName: String, parameters: HashMap<String, Any?>, vararg trackingTypes: TrackingType)
    fun trackLoginFlow(type: LoginType?, step: PolicyChoice, params: HashMap<String, Any?>?)
    fun pushProfile(profile: HashMap<String, Any?>)
    fun trackAdRevenue(
        monetizationNetwork: String,
        mediationNetwork: VGSDKAdRevenueMediationNetwork,
        eventRevenueCurrency: Currency,
        eventRevenue: Double,
        nonMandatory: Map<String, String>
    )
    fun onNotificationEvent(notificationEvent: NotificationEvent)
    fun onUserLogin(profile: HashMap<String, Any?>, cleverTapID: String?)
    fun trackPurchase(params: Bundle?, price: Double, currency: String)
    fun trackPurchase(params: Bundle?, price: Double)
    fun trackCharged(chargeDetails: HashMap<String, Any?>, items: ArrayList<HashMap<String, Any?>>)
    fun trackError(errorMessage: String, errorCode: Int)
    fun trackScreen(screenName: String)
    fun setPushToken(fcmId: String?, register: Boolean)
    fun setUserProperties(params: HashMap<String, Any?>?)
    fun updateUserProperties(params: HashMap<String, Any?>?)
    /**
     * This and the next two members have default bodies, so a tracker need not override them. Here
     * and in onSuperProperties the default does nothing.
     */
    fun onUserAttributes(params: HashMap<String, Any>?) {}
    fun onSuperProperties(params: HashMap<String, Any>?) {}
    /**
     * Reports false unless a tracker overrides it.
     */
    fun getGgAnalyticsIsAvailable(): Boolean = false
}
