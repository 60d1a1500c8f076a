package vn.com.quadeno.gg.ggsigninsdk.analytics

import com.google.gson.annotations.SerializedName

/**
 * One analytic event as it is posted (serialized to its own JSON string inside AnalyticBody).
 */
class AnalyticEvent(
    @SerializedName("created_at") val createdAt: Long,
    @SerializedName("tracking_session_id") val trackingSessionId: String,
    @SerializedName("pre_event_id") val preEventId: String?,
    @SerializedName("event_id") val eventId: String,
    @SerializedName("metadata") var metadata: Map<String, String>,
    @SerializedName("platform") val platform: String,
    @SerializedName("device_model") val deviceModel: String,
    @SerializedName("client_version") val clientVersion: String,
    @SerializedName("app_version") val appVersion: String,
    @SerializedName("device_os_version") val deviceOsVersion: String,
    @SerializedName("country_code") val countryCode: String?,
    @SerializedName("language_code") val languageCode: String,
    @SerializedName("app_id") val appId: String
)

class AnalyticBody(
    @SerializedName("events") val events: List<String>
)

/**
 * clientVersion is the sign-in SDK's version, versionName the app's.
 */
class AnalyticClientInfo(
    val clientVersion: String,
    val versionName: String
)
