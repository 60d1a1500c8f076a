/*
 * Builds and routes analytics events for one tracker backend, which a subclass names through
 * trackingType and delivers through dispatchEvent. Every track method first checks whether the
 * caller's tracking types include ALL or this tracker's type. It then merges a timestamp, the
 * shared default parameters and the caller's non-null values in mergeParams. sendEvent adds the
 * type's prefix to the name, logs the event, records it as the last event name and hands it to
 * dispatchEvent. An optional socket, built from createSocketConfig, is connected at construction
 * and carries raw JSON.
 */
package vng.com.sdk.internal.core.analytic

import android.os.Bundle
import java.util.Currency
import java.util.UUID
import org.json.JSONObject
import vng.com.sdk.core.data.models.TrackingType
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.core.enums.VGSDKAdRevenueMediationNetwork
import vng.com.sdk.internal.core.data.models.GameInfo
import vng.com.sdk.internal.core.data.models.NotificationEvent
import vng.com.sdk.internal.core.enums.AnalyticsEvent.AnalyticsEventName
import vng.com.sdk.internal.core.enums.AnalyticsEvent.PolicyChoice
import vng.com.sdk.internal.core.enums.LoginType
import vng.com.sdk.internal.core.helper.Logger2
import vng.com.sdk.internal.core.helper.extensions.formatParams
import vng.com.sdk.internal.core.helper.extensions.logThrowable
import vng.com.sdk.internal.core.helper.extensions.timestamp
import vng.com.sdk.internal.core.socket.SocketClient
import vng.com.sdk.internal.core.socket.SocketConfig

/**
 * Subclasses must supply trackingType and dispatchEvent. They may override createSocketConfig to
 * enable the socket; the other tracker hooks default to doing nothing.
 */
internal abstract class BaseAnalytics(val gameInfo: GameInfo) : AnalyticsTracker {

    companion object {
        /**
         * Held in the companion object, so one id is shared by every tracker instance in the
         * process and lives until the class is unloaded.
         */
        private val sessionId = UUID.randomUUID().toString()
        fun getSessionId() = sessionId
    }

    var userInfo: UserInfo? = null

    private var socketClient: SocketClient? = null

    private val simpleClassName: String
        get() = javaClass.simpleName

    // Created lazily, only when the tracker supplies a supported socket config
    val socket: SocketClient?
        get() {
            // When the config is null or takeIfIsSupported rejects it, socketClient stays null, so
            // every later access calls createSocketConfig again.
            if (socketClient == null) {
                socketClient = createSocketConfig()?.takeIf {
                    it.takeIfIsSupported() != null
                }?.let {
                    SocketClient(it)
                }

            }
            return socketClient
        }

    private var lastEventName = ""
    /**
     * Shared by all track calls on this instance and locked on the map object itself, so it must
     * keep the same instance; the seeded session_id can be overwritten by addParam.
     */
    private var defaultParams = hashMapOf<String, Any?>("session_id" to sessionId)

    /**
     * Only disconnects; socketClient is kept, so the next access to socket returns the same client
     * rather than building a new one.
     */
    open fun flush() {
        socket?.disconnect()
    }

    /**
     * Receives the final name, with any prefix, and the merged parameters after the internal
     * EventType key has been removed.
     */
    abstract fun dispatchEvent(eventName: String?, params: HashMap<String, Any?>? = null)

    /**
     * Runs during base-class construction, so this is the first place createSocketConfig is
     * called.
     */
    init {
        socket?.connect()
    }

    abstract val trackingType: TrackingType

    abstract class EventCallback {
        abstract fun onEvent(eventName: String)
    }

    private fun createBaseParams(): HashMap<String, Any?> {
        // Created fresh for each event, so every event carries the time it was merged, not the
        // time a default was set.
        val baseEventParams = hashMapOf<String, Any?>("timestamp" to timestamp())
        return baseEventParams
    }

    open fun addParams(params: HashMap<String, Any?>) {
        logDebug("params: $params, trackingType: $trackingType")
        // Later values replace earlier ones key by key; a null value is stored, but null values
        // are skipped when the event is built.
        synchronized(defaultParams) {
            defaultParams.putAll(params)
        }
    }

    /**
     * Precedence is timestamp, then defaults, then caller values. With defaults {session_id: s,
     * timestamp: 1} and the new timestamp 5, the result keeps timestamp 5; a caller entry
     * timestamp: 9 then wins. Caller nulls are skipped, so they cannot clear a default.
     */
    fun mergeParams(params: HashMap<String, *>?): HashMap<String, Any?> {
        val baseParams = HashMap<String, Any?>()
        baseParams.putAll(createBaseParams())

        synchronized(defaultParams) {
            defaultParams.forEach { (key, value) ->
                if (!baseParams.containsKey(key)) {
                    baseParams[key] = value
                }
            }
        }

        val additionParams = HashMap<String, Any?>().apply {
            params?.forEach {
                val nameValue = it.value
                when (nameValue) {
                    null -> {}
                    else -> {
                        if (nameValue is String) {
                            put(it.key, nameValue)
                        } else this[it.key] = nameValue
                    }
                }
            }
        }

        // Caller values go in last, so they override any default of the same key.
        baseParams.putAll(additionParams)
        return baseParams
    }

    open fun addDefaultParams(
        params: HashMap<String, Any?>,
        vararg trackingTypes: TrackingType = arrayOf(TrackingType.ALL),
    ) {
        // Defaults are stored per instance, so the call is ignored by every tracker whose type is
        // not listed.
        if (trackingTypes.contains(TrackingType.ALL) || trackingTypes.contains(trackingType))
            addParams(params)
    }

    open fun addDefaultParam(
        key: String,
        value: Any?,
        vararg trackingTypes: TrackingType = arrayOf(TrackingType.ALL)
    ) {
        if (trackingTypes.contains(TrackingType.ALL) || trackingTypes.contains(trackingType))
            addParam(key = key, value = value)
    }

    open fun addParam(key: String, value: Any?) {
        logDebug("key: $key, value: $value, trackingType: $trackingType")
        synchronized(defaultParams) {
            defaultParams[key] = value
        }
    }

    open fun trackEvent(
        eventName: String?,
        bundle: Bundle?,
        vararg trackingTypes: TrackingType = arrayOf(TrackingType.ALL),
        isSendToDP: Boolean = true
    ) {
        // Bundle entries with null values are dropped while copying to a map; isSendToDP is not
        // passed on.
        if (trackingTypes.contains(TrackingType.ALL) || trackingTypes.contains(trackingType)) {
            val params = bundle?.let {
                val customParams = HashMap<String, Any?>()
                it.keySet().forEach { key ->
                    val value = it.get(key)
                    if (value != null) customParams[key] = value
                }
                customParams
            }
            trackEventMap(eventName, params, *trackingTypes)
        }

    }

    open fun trackEventMap(
        eventName: String?,
        bundle: HashMap<String, *>?,
        vararg trackingTypes: TrackingType = arrayOf(TrackingType.ALL),
        isSendToDP: Boolean = true
    ) {
        // If this tracker's type is found, the caller's own TrackingType instance is used for
        // sending, so its prefix applies; with ALL alone the index is -1 and the tracker's own
        // trackingType is used.
        val trackingTypeIndex = trackingTypes.indexOf(trackingType)
        if (trackingTypes.contains(TrackingType.ALL) || trackingTypeIndex >= 0) {
            val params = HashMap<String, Any?>()
            // Drops null values, including nulls stored as defaults, so dispatchEvent never sees a
            // null value.
            mergeParams(bundle).forEach {
                val value = it.value
                when {
                    value == null -> {}
                    value is String -> params[it.key] = value
                    else -> params[it.key] = value
                }
            }

            sendEvent(
                eventName = eventName,
                params = params,
                trackingType = if (trackingTypeIndex in trackingTypes.indices) trackingTypes[trackingTypeIndex] else trackingType
            )
        }
    }

    fun trackEventNoParams(eventName: String?, vararg trackingTypes: TrackingType = arrayOf(TrackingType.ALL)) {
        trackEventMap(eventName, hashMapOf<String, Any?>(), *trackingTypes)
    }

    fun trackEnumEvent(
        eventName: AnalyticsEventName?,
        bundle: Bundle?,
        vararg trackingTypes: TrackingType = arrayOf(TrackingType.ALL)
    ) = trackEvent(eventName?.value, bundle, *trackingTypes)

    fun trackEnumEventMap(
        eventName: AnalyticsEventName?,
        bundle: HashMap<String, *>?,
        vararg trackingTypes: TrackingType = arrayOf(TrackingType.ALL)
    ) = trackEventMap(eventName?.value, bundle, *trackingTypes)

    fun trackEnumEventNoParams(
        eventName: AnalyticsEventName?,
        vararg trackingTypes: TrackingType = arrayOf(TrackingType.ALL)
    ) = trackEventNoParams(eventName?.value, *trackingTypes)

    /**
     * Writes into the given map rather than a copy. The default callback captures that same map,
     * so dispatchEvent receives it after EventType has been removed.
     */
    fun sendEvent(
        eventName: String?,
        params: HashMap<String, Any?>?,
        trackingType: TrackingType,
        sendLog: EventCallback = object : EventCallback() {
            override fun onEvent(eventName: String) {
                dispatchEvent(eventName, params)
            }
        }
    ) {
        try {
            // The prefix is added only to a non-blank name, e.g. prefix "vgsdk_af_" and "login"
            // give "vgsdk_af_login". A blank or null name stays as it is and fails the check
            // below.
            val name: String? = trackingType.prefix?.takeIf { !eventName.isNullOrBlank() }?.let {
                it + eventName
            } ?: eventName
            (params ?: hashMapOf()).apply { put("EventType", name.toString()) }
                .run {
                    // EventType is in the map while the first debug line formats it and is removed
                    // before the listing and dispatch.
                    name?.takeIf { it.isNotBlank() }?.let { validName ->
                        logDebug(formatParams(this))
                        remove("EventType")
                        val str = StringBuilder()
                        forEach {
                            str.append("\n\t\t")
                                .append("- ${it.key}: ${it.value}")
                        }
                        str.append("\n\t\t")

                        val message =
                            "SEND_EVENT: ${this@BaseAnalytics.trackingType.name()}\n\tEventName: $validName\n\tparams: $str"
                        logDebug(message)
                        setLastEventName(validName)
                        // The last event name is set before dispatch, so it changes even if the
                        // callback throws; any throwable is caught and logged below.
                        sendLog.onEvent(validName)
                    }
                }
                .let {
                    // The let chain returns null only when the name was null or blank, which is
                    // the sole case where nothing is sent.
                    if (it == null) {
                        Logger2.logError(
                            logCategory = Logger2.Category.Default.tag(),
                            message = "Cannot send event because eventName is empty"
                        )
                    }
                }
        } catch (t: Throwable) {
            logThrowable(t)
        }
    }

    /**
     * Returning null, the default, leaves this tracker with no socket.
     */
    open fun createSocketConfig(): SocketConfig? = null

    override fun setLastEventName(lastEventName: String) {
        this.lastEventName = lastEventName
    }

    fun getLastEventName(): String {
        return lastEventName
    }

    // Adds the last tracked event name and forwards only the string values of the given parameters
    override fun trackEventWithDefaults(
        eventName: String,
        parameters: HashMap<String, Any?>,
        vararg trackingTypes: TrackingType
    ) {
        // Caller values are added after last_tracking_event, so a String entry with that key
        // replaces it.
        val params = hashMapOf<String, Any?>("last_tracking_event" to lastEventName)
        params.putAll(HashMap<String, Any?>().apply {
            parameters.forEach {
                val value = it.value
                if (value is String) put(it.key, value)
            }
        })
        trackEventMap(eventName, params, *trackingTypes)
    }

    /**
     * With no socket or a null object, the JSON is silently dropped.
     */
    open fun sendJson(jsonObject: JSONObject?) {
        if (jsonObject != null)
            socket?.send(jsonObject)
    }

    override fun trackLoginFlow(type: LoginType?, step: PolicyChoice, params: HashMap<String, Any?>?) {
        // Only trackers whose type matches one of the five listed instances send this event, each
        // with the prefix its instance carries; type and step are not added to params.
        trackEnumEventMap(
            AnalyticsEventName.SDK_LOGIN_FLOW,
            params,
            TrackingType.APPSFLYER("vgsdk_af_"),
            TrackingType.FACEBOOK("vgsdk_fb_"),
            TrackingType.FIREBASE("vgsdk_frb_"),
            TrackingType.CLEVERTAP("vgsdk_clt_"),
            TrackingType.THINKING_DATA("vgsdk_td_"),
        )
    }

    /**
     * No-op defaults so each subclass overrides only the hooks its backend handles.
     */
    override fun pushProfile(profile: HashMap<String, Any?>) {}

    override fun trackAdRevenue(
        monetizationNetwork: String,
        mediationNetwork: VGSDKAdRevenueMediationNetwork,
        eventRevenueCurrency: Currency,
        eventRevenue: Double,
        nonMandatory: Map<String, String>
    ) {}

    override fun onNotificationEvent(notificationEvent: NotificationEvent) {}

    override fun onUserLogin(profile: HashMap<String, Any?>, cleverTapID: String?) {}

    override fun trackPurchase(params: Bundle?, price: Double, currency: String) {}

    override fun trackPurchase(params: Bundle?, price: Double) {}

    override fun trackCharged(chargeDetails: HashMap<String, Any?>, items: ArrayList<HashMap<String, Any?>>) {}

    override fun trackError(errorMessage: String, errorCode: Int) {}

    override fun trackScreen(screenName: String) {}

    override fun setPushToken(fcmId: String?, register: Boolean) {}

    override fun setUserProperties(params: HashMap<String, Any?>?) {}

    override fun updateUserProperties(params: HashMap<String, Any?>?) {}

    fun logDebug(vararg params: Any?) {
        val t = Throwable()
        // Index 0 is logDebug itself, so index 1 names the method that called it.
        val method = t.stackTrace[1].methodName
        val message = "$simpleClassName\n\t$method\n\tparams: ${params.joinToString()}"
        Logger2.logDebug(logCategory = Logger2.Category.Default.tag(), message = message)
    }
}
