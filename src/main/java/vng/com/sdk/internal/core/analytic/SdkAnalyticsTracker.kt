/*
 * Sends the SDK's own analytics events through AuthPlatform. The support and language hooks and
 * the login-flow steps each resolve to a fixed event name and reach dispatchEvent. dispatchEvent
 * forwards to the platform's GG analytics payload only when the GgAnalytics class can be loaded at
 * runtime; otherwise the event is dropped without notice. addParams keeps the base behaviour and
 * also copies String-valued params onto the platform's global payload.
 */
package vng.com.sdk.internal.core.analytic

import javax.inject.Inject
import javax.inject.Singleton

import vng.com.sdk.core.data.models.TrackingType
import vng.com.sdk.internal.core.data.models.GameInfo
import vng.com.sdk.internal.core.enums.AnalyticsEvent.AnalyticsEventName
import vng.com.sdk.internal.core.enums.AnalyticsEvent.PolicyChoice
import vng.com.sdk.internal.core.enums.LoginType
import vng.com.sdk.internal.core.helper.extensions.hasClass
import vng.com.sdk.internal.core.platform.AuthPlatform

/**
 * [BaseAnalytics] specialised for the SDK itself.
 *
 * Chịu trách nhiệm:
 * - [onUserAttributes] — gửi event `SDK_CLICK_SUPPORT_BTN`.
 * - [onSuperProperties] — gửi event `SDK_CLICK_LANGUAGE_BTN`.
 * - [addParams] — đồng bộ các param kiểu String sang global payload
 *   của [AuthPlatform].
 * - [trackLoginFlow] — các sự kiện login luồng:
 *   - `SDK_LOGIN_FORM_SHOWN`
 *   - `SDK_CLICK_GGID_LOGIN_BTN`
 *   - `SDK_CLICK_ZING_LOGIN_BTN`
 *   - `SDK_CLICK_FB_LOGIN_BTN`
 *   - `SDK_CLICK_GOOGLE_LOGIN_BTN`
 *   - `SDK_CLICK_APPLE_LOGIN_BTN`
 *   - `SDK_CLICK_GUEST_LOGIN_BTN`
 */
@Singleton
internal class SdkAnalyticsTracker @Inject constructor(
    private val iPlatform: AuthPlatform,
    gameInfo: GameInfo,
) : BaseAnalytics(gameInfo) {

    // ── Hook overrides ────────────────────────────────────────────────────────

    override fun onUserAttributes(params: HashMap<String, Any>?) {
        // The params argument, even null, is ignored, so every call sends the same parameterless
        // event.
        dispatchEvent(AnalyticsEventName.SDK_CLICK_SUPPORT_BTN.eventName)
    }

    override fun onSuperProperties(params: HashMap<String, Any>?) {
        dispatchEvent(AnalyticsEventName.SDK_CLICK_LANGUAGE_BTN.eventName)
    }

    /** Runs the base merge on [params] first, then mirrors its String-valued
     *  entries onto the platform's global payload. */
    override fun addParams(params: HashMap<String, Any?>) {
        // The base implementation runs before the mirror is built, so the base class sees every
        // entry, not just the Strings.
        super.addParams(params)
        val mirror = HashMap<String, Any>()
        // Non-String values are left out, e.g. {"level": 5, "server": "s1"} mirrors as {"server":
        // "s1"}.
        for ((key, value) in params) {
            if (value is String) mirror[key] = value
        }
        // A fresh map is built on every call and is passed even when it is empty.
        iPlatform.setGlobalPayLoad(mirror)
    }

    override val trackingType: TrackingType get() = TrackingType.VNGGAMESID()

    // Only dispatches when the GgAnalytics class is on the classpath.
    override fun dispatchEvent(eventName: String?, params: HashMap<String, Any?>?) {
        // The class lookup repeats on every dispatch; when it fails, the name and params are
        // discarded with no fallback.
        if (hasClass("vn.com.quadeno.gg.ggsigninsdk.analytics.GgAnalytics")) {
            iPlatform.setGgAnalyticsPayLoad(eventName, params)
        }
    }

    /**
     * Uses the same class check as dispatchEvent, so callers can learn in advance whether events
     * will be delivered.
     */
    override fun getGgAnalyticsIsAvailable(): Boolean =
        hasClass("vn.com.quadeno.gg.ggsigninsdk.analytics.GgAnalytics")

    // ── trackLoginFlow override ───────────────────────────────────────────────

    /**
     * Maps [type] + [step] to an [AnalyticsEventName] and fires a
     * parameterless event.  [params] is ignored.
     */
    override fun trackLoginFlow(
        type: LoginType?,
        step: PolicyChoice,
        params: HashMap<String, Any?>?,
    ) {
        // SHOW_VIEW ignores type, while CLICK needs a known type: (FACEBOOK, CLICK) gives
        // SDK_CLICK_FB_LOGIN_BTN, but (null, CLICK) or any other step gives null.
        val eventName: AnalyticsEventName? = when (step) {
            PolicyChoice.SHOW_VIEW -> AnalyticsEventName.SDK_LOGIN_FORM_SHOWN

            PolicyChoice.CLICK -> when (type) {
                LoginType.GGID    -> AnalyticsEventName.SDK_CLICK_GGID_LOGIN_BTN
                LoginType.ZINGID  -> AnalyticsEventName.SDK_CLICK_ZING_LOGIN_BTN
                LoginType.FACEBOOK -> AnalyticsEventName.SDK_CLICK_FB_LOGIN_BTN
                LoginType.GOOGLE  -> AnalyticsEventName.SDK_CLICK_GOOGLE_LOGIN_BTN
                LoginType.APPLE   -> AnalyticsEventName.SDK_CLICK_APPLE_LOGIN_BTN
                LoginType.GUEST   -> AnalyticsEventName.SDK_CLICK_GUEST_LOGIN_BTN
                else              -> null
            }

            else -> null
        }

        // A null name means nothing is tracked for that combination.
        eventName?.let { trackEnumEventNoParams(it) }
    }
}
