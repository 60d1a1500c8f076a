package vn.com.quadeno.gg.ggsigninsdk.qos

import com.google.gson.annotations.SerializedName

/**
 * One QoS event as it is posted (serialized to its own JSON string inside QosBody).
 */
internal class QosEvent(
    @SerializedName("timestamp") val timestamp: Long,
    @SerializedName("session_id") val sessionId: String?,
    @SerializedName("event_id") val eventId: String,
    @SerializedName("param") val param: String?,
    @SerializedName("source") val source: String,
    @SerializedName("client_model") val clientModel: String,
    @SerializedName("client_version") val clientVersion: String,
    @SerializedName("os_version") val osVersion: String,
    @SerializedName("app_id") val appId: String,
    @SerializedName("platform") val platform: String
)

internal class QosBody(
    @SerializedName("events") val events: List<String>
)

/**
 * versionName is the app's version.
 */
class QosClientInfo(val versionName: String)

class QosConfiguration {
    var sandbox: Boolean = false
}
