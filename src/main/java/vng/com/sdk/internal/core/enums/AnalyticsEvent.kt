/*
 * Names and values of the SDK's analytics events.
 */
package vng.com.sdk.internal.core.enums

object AnalyticsEvent {
    /**
     * Each constant carries its snake_case event name in value, e.g. SDK_LOGIN_FLOW holds
     * "sdk_login_flow".
     */
    enum class AnalyticsEventName(val value: String) {
        SDK_API_GET_BOOTSTRAP("sdk_api_get_bootstrap"),
        SDK_API_DETECT_COUNTRY("sdk_api_detect_country"),
        SDK_LOGIN_FLOW("sdk_login_flow"),
        SDK_REQUEST_INFO("sdk_request_info"),
        SDK_AUTH_RECEIVE_SUCCESS("sdk_auth_receive_success"),
        SDK_AUTH_RECEIVE_FAILURE("sdk_auth_receive_failure"),
        SHOW_DC_FORM("show_dc_form"),
        CLOSE_DC_FORM("close_dc_form"),
        DC_FORM_RESPONSE("dc_form_response"),
        SDK_CLICK_SUPPORT_BTN("sdk_click_support_btn"),
        SDK_CLICK_LANGUAGE_BTN("sdk_click_language_btn"),
        SDK_LOGIN_FORM_SHOWN("sdk_login_form_shown"),
        SDK_CLICK_GGID_LOGIN_BTN("sdk_click_ggid_login_btn"),
        SDK_CLICK_ZING_LOGIN_BTN("sdk_click_zing_login_btn"),
        SDK_CLICK_FB_LOGIN_BTN("sdk_click_fb_login_btn"),
        SDK_CLICK_GOOGLE_LOGIN_BTN("sdk_click_google_login_btn"),
        SDK_CLICK_APPLE_LOGIN_BTN("sdk_click_apple_login_btn"),
        SDK_CLICK_GUEST_LOGIN_BTN("sdk_click_guest_login_btn");

        /**
         * This returns the same string as value, so callers can read either one and get identical
         * text.
         */
        val eventName: String get() = value
    }

    /** The step of the login flow a tracking event reports. */
    enum class PolicyChoice(val value: String) {
        START_PLATFORM("start_platform"),
        END_PLATFORM("end_platform"),
        ZINGID_START_REG("zingid_start_reg"),
        ZINGID_END_REG("zingid_end_reg"),
        ZINGID_START_FORGOT("zingid_start_forgot"),
        ZINGID_END_FORGOT("zingid_end_forgot"),
        SHOW_VIEW("show_view"),
        CLICK("click"),
        P13_AGREE("p13_agree"),
        P13_DENY("p13_deny"),
    }

    /**
     * The string is private, so callers read it through value(), e.g. REMOTE.value() gives
     * "remote".
     */
    enum class TrackingSource(private val value: String) {
        LOCAL("local"), REMOTE("remote");

        fun value(): String = value
    }

    /**
     * This enum has no string field, unlike its siblings; text for it comes from the constant's
     * own name, e.g. START.name is "START".
     */
    enum class TrackingAction { START, END }

    /**
     * Each value equals the constant's name, so value() and name give the same text, e.g. CANCELED
     * gives "CANCELED".
     */
    enum class TrackingStatus(private val value: String) {
        SUCCESS("SUCCESS"), FAILED("FAILED"), CANCELED("CANCELED");

        fun value(): String = value
    }
}
