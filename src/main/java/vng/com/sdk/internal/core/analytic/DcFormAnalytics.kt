/*
 * Reports three lifecycle points of a web form through VGSDKAnalytics.miscCustomEvent, each
 * wrapped in runCatching so that any exception from building or sending the event is swallowed.
 * The show and response events carry the redirect URI after stripAuthParams, while the close event
 * carries only a status string.
 */
package vng.com.sdk.internal.core.analytic

import vng.com.sdk.VGSDKAnalytics
import vng.com.sdk.internal.core.enums.AnalyticsEvent

/**
 * Telemetry cho các sự kiện liên quan tới WebView form.
 *
 * 3 event "fire-and-forget" gọi
 * `VGSDKAnalytics.miscCustomEvent(eventName, params)` ở các điểm vòng
 * đời của form. `redirect_uri` luôn được strip các param auth (state,
 * resumeToken, submitToken, token) trước khi gửi.
 *
 * Mọi call đều bọc trong `runCatching` — lỗi analytics không được ném
 * ra ngoài.
 */
internal object DcFormAnalytics {

    /**
     * These are suggested status values; closeDcForm sends whatever string it is given.
     */
    const val COMPLETED = "completed"
    const val USER_CLOSED = "user_closed"

    private const val REDIRECT_URI_KEY = "redirect_uri"
    private const val STATUS_KEY = "status"

    /** Form view vừa được show. */
    fun showDcForm(redirectUri: String?) {
        runCatching {
            VGSDKAnalytics.miscCustomEvent(
               AnalyticsEvent.AnalyticsEventName.SHOW_DC_FORM.eventName,
               hashMapOf(REDIRECT_URI_KEY to stripAuthParams(redirectUri)),
            )
        }
    }

    /** Form vừa bị đóng với `status` (vd. [COMPLETED] hoặc [USER_CLOSED]). */
    fun closeDcForm(status: String) {
        runCatching {
            VGSDKAnalytics.miscCustomEvent(
                AnalyticsEvent.AnalyticsEventName.CLOSE_DC_FORM.eventName,
                hashMapOf(STATUS_KEY to status),
            )
        }
    }

    /** Gửi event phản hồi của form kèm `redirect_uri` đã strip. */
    fun sendDcFormResponse(redirectUri: String?) {
        runCatching {
            VGSDKAnalytics.miscCustomEvent(
               AnalyticsEvent.AnalyticsEventName.DC_FORM_RESPONSE.eventName,
                hashMapOf(REDIRECT_URI_KEY to stripAuthParams(redirectUri)),
            )
        }
    }

    /** Loại bỏ các param auth khỏi query string để `redirect_uri` an toàn
     *  gửi lên analytics. */
    fun stripAuthParams(uri: String?): String {
        // Null or empty input becomes "", so the redirect_uri entry always holds a String.
        if (uri.isNullOrEmpty()) return ""
        val stripped = uri.replace(Regex("(?<=[?&])(state|resumeToken|submitToken|token)=[^&]*&?"), "")
        return stripped.trimEnd('&').trimEnd('?')
    }

}
