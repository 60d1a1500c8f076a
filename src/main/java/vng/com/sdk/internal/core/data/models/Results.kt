/*
 * Results and values the use cases hand back.
 */
package vng.com.sdk.internal.core.data.models

import android.os.Parcel
import android.os.Parcelable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

data class IPInfo(
    val country: String? = null,
    @com.google.gson.annotations.SerializedName("country_code") val countryCode: String? = null,
) : ModelInfoImpl() {
    fun country(): String = country ?: ""
    fun countryCode(): String? = countryCode
}

data class ApolloDiscoveryData(
    val id: String? = null,
    val items: MutableList<Any>? = null,
    val servers: List<String>? = null,
    val token: String? = null,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeStringList(servers)
        dest.writeString(token)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ApolloDiscoveryData> = object : Parcelable.Creator<ApolloDiscoveryData> {
            override fun createFromParcel(parcel: Parcel) =
                ApolloDiscoveryData(parcel.readString(), null, parcel.createStringArrayList(), parcel.readString())

            override fun newArray(size: Int): Array<ApolloDiscoveryData?> = arrayOfNulls(size)
        }
    }
}

data class InAppMessageModel(
    val msgId: String? = null,
    val title: String? = null,
    val content: String? = null,
    /** The inbox part of the message (shown in the app inbox). */
    val inbox: InboxContent? = null,
    /** Where the message leads in the game (handed to the game's deep link listener). */
    val deepLink: String? = null,
) {
    var messageType: String? = null
    var priority: Int = 0

    /** Epoch seconds: sent, received and displayed (set by the socket when it arrives), and expiry. */
    var sentAt: Long = 0
    var receivedAt: Long = 0
    var displayedAt: Long = 0
    var expiryAt: Long = 0
    val expiryAtSec: Long get() = expiryAt

    fun q(): InboxContent? = inbox
    /** When it was sent, in ms. */
    fun m(): Long = sentAt * 1000
    fun r(): String? = msgId

    /** The message as the extras of an in-app push. */
    fun toExtras(): HashMap<String, Any?> = hashMapOf(
        "msgId" to msgId, "title" to title, "content" to content, "deepLink" to deepLink, "messageType" to messageType,
        "priority" to priority, "sentAt" to sentAt, "receivedAt" to receivedAt, "expiryAt" to expiryAt,
    )
}

/** A message pushed on the in-app message socket: code 1001 carries [model], valid from [startSec] for [durationSec]. */
data class InAppMessageData(
    val code: Int = 0,
    val model: InAppMessageModel? = null,
    val startSec: Long = 0,
    val durationSec: Long = 0,
)

/** A message's inbox entry: its avatar url, title, description and whether it was read. */
data class InboxContent(
    val title: String? = null,
    val avatar: String? = null,
    val description: String? = null,
    var isRead: Boolean? = null,
) {
    fun e(): String? = avatar
    fun f(): String? = description
    fun g(): Boolean? = isRead
}

/** The in-app messages received in this run, newest last. */
class InAppMessageStore {
    private val state = MutableStateFlow<List<InAppMessageModel>>(emptyList())

    val messages: StateFlow<List<InAppMessageModel>> get() = state

    suspend fun save(model: InAppMessageModel) {
        state.value = state.value.filter { it.msgId != model.msgId } + model
    }

    fun refresh() {
        state.value = emptyList()
    }
}

data class ApolloAppInboxCategoryData(val id: String? = null, val name: String? = null)
data class ApolloAppInboxMessageData(val items: List<Any>? = null, val total: Int = 0)
data class ApolloAppInboxMessageReadData(val success: Boolean = false)
data class ApolloMessageCountData(val count: Int = 0)
data class EmailForgotPassword(val message: String? = null)
data class EventButtonData(val url: String? = null)
data class MappingGuest(val message: String? = null)
data class PopupLogin(val content: String? = null)
data class RecoveryGuest(
    val sessionId: String? = null,
    val userID: String? = null,
    val displayName: String? = null,
    val message: String? = null,
    val sdkCountry: String? = null,
)
data class SecureAccountResponse(val url: String? = null)
data class SecureInfo(val accountId: String? = null, val token: String? = null)
data class UpdateExtInfoResult(val message: String? = null)
data class VerifyReceiptResult(val status: String? = null)
data class NotificationEvent(val name: String? = null, val data: Map<String, Any?>? = null)
data class PassLogItem(val event: String? = null, val data: Map<String, Any?>? = null)

class ExtInfo {
    var address: String? = null
    var id: String? = null
    var poi: String? = null
    var name: String? = null
    var email: String? = null
    var phone: String? = null
    var dob: Long = 0
    var doi: Long = 0
}

enum class TranslationType(val code: Int) { FREE(1), PRIVATE(2) }
