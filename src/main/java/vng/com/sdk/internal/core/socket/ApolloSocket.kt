/*
 * Holds one Centrifuge client connection to a server picked at random from discovery data. Once
 * connected, it subscribes to a per-user channel and, when a game context is given, a per-role
 * channel, then turns qualifying publications into in-app messages. connect must run first: it
 * needs the user info read in init and a non-blank server URL, and subscribe does nothing useful
 * until the client exists. The subscriptions map is filled by the subscription listener's
 * onSubscribed and emptied by unsubscribe and disconnect, each access taken under the map's own
 * lock. Publications are parsed on an IO coroutine, sent as a local push, acknowledged by an 'ack'
 * RPC and handed to the SDK listener.
 */
package vng.com.sdk.internal.core.socket

import io.github.centrifugal.centrifuge.Client
import io.github.centrifugal.centrifuge.ConnectedEvent
import io.github.centrifugal.centrifuge.ConnectingEvent
import io.github.centrifugal.centrifuge.DisconnectedEvent
import io.github.centrifugal.centrifuge.ErrorEvent
import io.github.centrifugal.centrifuge.EventListener
import io.github.centrifugal.centrifuge.Options
import io.github.centrifugal.centrifuge.PublicationEvent
import io.github.centrifugal.centrifuge.RPCResult
import io.github.centrifugal.centrifuge.ServerPublicationEvent
import io.github.centrifugal.centrifuge.ServerSubscribedEvent
import io.github.centrifugal.centrifuge.SubscribedEvent
import io.github.centrifugal.centrifuge.SubscribingEvent
import io.github.centrifugal.centrifuge.Subscription
import io.github.centrifugal.centrifuge.SubscriptionErrorEvent
import io.github.centrifugal.centrifuge.SubscriptionEventListener
import io.github.centrifugal.centrifuge.SubscriptionOptions
import io.github.centrifugal.centrifuge.UnsubscribedEvent
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import kotlin.random.Random
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.core.data.models.VGSDKGameContext
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.data.models.ApolloDiscoveryData
import vng.com.sdk.internal.core.data.models.InAppMessageData
import vng.com.sdk.internal.core.data.models.InAppMessageModel
import vng.com.sdk.internal.core.data.models.UserConfig
import vng.com.sdk.internal.core.enums.DeliveryStatus
import vng.com.sdk.internal.core.enums.DisplayType
import vng.com.sdk.internal.core.helper.AsyncValue
import vng.com.sdk.internal.core.helper.Logger2
import vng.com.sdk.internal.core.helper.extensions.FlowExtensions
import vng.com.sdk.internal.core.helper.gson.GsonUtils
import vng.com.sdk.internal.core.helper.GameControl
import vng.com.sdk.internal.core.interfaces.SdkListener
import vng.com.sdk.internal.core.notification.push.PushNotifier

/**
 * apolloDiscoveryData is replaced each time a server is picked, so its server list shrinks over
 * successive connect calls. gameContext decides whether a role channel is subscribed.
 */
internal class ApolloSocket(
    private var apolloDiscoveryData: ApolloDiscoveryData,
    private val gameContext: VGSDKGameContext? = null
) {

    /**
     * Set by connect. Every call through it is null-safe, so before the first connect those calls
     * are skipped.
     */
    private var client: Client? = null
    /**
     * Stored by connect, even when connect returns false, and cleared at the end of disconnect. It
     * receives client errors and parsed in-app messages.
     */
    private var sdkListener: SdkListener? = null

    /**
     * Filled by the inject call in init, which must run before userConfig is first read.
     */
    @Inject
    lateinit var userConfigLazy: dagger.Lazy<AsyncValue<UserConfig>>

    /**
     * Keyed by channel name. Entries are added only when the server confirms a subscription, not
     * when subscribe is called.
     */
    private val subscriptions = HashMap<String, Subscription>()

    /**
     * Makes disconnect non-reentrant: a call made while another is running returns at once. The
     * flag is reset at the end, so later calls run again.
     */
    private val isDisconnecting = AtomicBoolean(false)

    private val userConfig by lazy {
        userConfigLazy.get()
    }

    /**
     * Publication handling is launched here, moving parsing, push sending and the ack off the
     * client's callback thread onto the IO dispatcher.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Read once in init. If it is null then, every connect call returns false.
     */
    private var userInfo: UserInfo? = null


    init {
        Logger2.log(Logger2.LogCategory.Default.category(), "🚀 [init] Initializing ApolloSocket...")

        // Injection has to come before the next statement, because reading userConfig forces
        // userConfigLazy, which is unset until injected.
        SdkCore.component().subcomponent().builder().build().inject(this)
        userInfo = FlowExtensions.asStateFlow(userConfig).value?.userInfo


    }

    /**
     * Picks a server at random and removes it from the stored list, so later calls choose among
     * the rest. It returns an empty string when the list is null or empty, and connect treats that
     * as failure. Example: with three servers and index 1, the second server is returned and two
     * remain.
     */
    private fun randomWSUrl(): String {
        val servers = apolloDiscoveryData.servers?.toMutableList() ?: return ""
        if (servers.isEmpty()) {
            Logger2.error(Logger2.LogCategory.Default.category(), "⚠️ [randomWSUrl] No available servers!")
            return ""
        }

        val index = Random(System.currentTimeMillis()).nextInt(servers.size)
        val selected = servers.removeAt(index)
        apolloDiscoveryData = apolloDiscoveryData.copy(servers = servers)

        Logger2.log(Logger2.LogCategory.Default.category(),
            "🌍 [randomWSUrl] Selected server: $selected (remaining=${servers.size})"
        )
        return selected
    }

    /**
     * Finds only channels already confirmed in onSubscribed, so a subscribe still pending is not
     * found and only logged. The lock covers the lookup and the removal separately, not the
     * unsubscribe call between them.
     */
    fun unsubscribe(channel: String) {
        Logger2.log(Logger2.LogCategory.Default.category(), "➖ [unsubscribe] channel=$channel")
        val sub = synchronized(subscriptions) { subscriptions[channel] }
        if (sub != null) {
            sub.unsubscribe()
            client?.removeSubscription(sub)
            synchronized(subscriptions) { subscriptions.remove(channel) }
            Logger2.log(Logger2.LogCategory.Default.category(), "🚪 [unsubscribe] Successfully removed subscription for $channel")
        } else {
            Logger2.error(Logger2.LogCategory.Default.category(), "⚠️ [unsubscribe] No subscription found for $channel")
        }
    }

    /**
     * Returns false without connecting when user info is missing or no server is left. Otherwise
     * it builds a client for the chosen server's websocket endpoint with the discovery token,
     * starts connecting and returns true before the connection is established.
     */
    fun connect(sdkListener: SdkListener): Boolean {
        Logger2.log(Logger2.LogCategory.Default.category(), "🔌 [connect] Attempting to connect...")
        this.sdkListener = sdkListener
        if (userInfo == null) {
            Logger2.error(Logger2.LogCategory.Default.category(), "⚠️ [connect] userInfo=null → cannot connect")
            return false
        }

        val wsURL = randomWSUrl()
        if (wsURL.isNullOrBlank()) {
            Logger2.error(Logger2.LogCategory.Default.category(), "⚠️ [connect] Empty WebSocket URL")
            return false
        }

        val options = Options().apply {
            token = apolloDiscoveryData.token
        }
        // Only the first eight characters of the token reach the log.
        Logger2.log(Logger2.LogCategory.Default.category(), "🔑 [connect] Connecting to $wsURL with token=${options.token.take(8)}...")

        val c = Client(
            "$wsURL/connection/websocket",
            options,
            clientListener
        )
        // Connecting is asynchronous, and channel subscriptions start from clientListener's
        // onConnected.
        c.connect()
        client = c
        return true
    }


    /**
     * Unsubscribes and removes every confirmed subscription, disconnects the client and clears the
     * map. When isCallback is true, it also reports a synthetic error event to the listener before
     * dropping the listener.
     */
    fun disconnect(isCallback: Boolean = true) {
        if (!isDisconnecting.compareAndSet(false, true)) {
            Logger2.log(Logger2.LogCategory.Default.category(), "🔁 [disconnect] Already disconnected, skip. $sdkListener")
            return
        }

        Logger2.log(Logger2.LogCategory.Default.category(), "🧹 [disconnect] Disconnecting socket...")
        Logger2.log(Logger2.LogCategory.Default.category(), "📦 Param[isCallback]: $isCallback")

        // Iterates a copy taken under the lock, so callbacks that change the map during
        // unsubscribing do not affect the loop.
        synchronized(subscriptions) { subscriptions.toMap() }.forEach { (_, sub) ->
            sub.unsubscribe()
            client?.removeSubscription(sub)
        }

        client?.disconnect()

        synchronized(subscriptions) { subscriptions.clear() }




        // The listener learns of the close through the same onError path used for client errors,
        // with a Throwable whose message is Disconnect and an error code of 0.
        if (isCallback) {
            try {
                // 1️⃣ Lấy constructor (non-public)
                val constructor = ErrorEvent::class.java
                    .getDeclaredConstructor(Throwable::class.java, Int::class.javaObjectType)
                constructor.isAccessible = true // ⚠️ Cho phép truy cập constructor ẩn

                // 2️⃣ Tạo instance giả
                val event = constructor.newInstance(Throwable("Disconnect"), 0)

                sdkListener?.onError(event)
            } catch (e: Error) {
            }
        }

        // From here on, late callbacks such as onError or onInAppMessage reach no listener until
        // connect stores a new one.
        sdkListener = null
        isDisconnecting.set(false)

        Logger2.log(Logger2.LogCategory.Default.category(), "🧩 [disconnect] All subscriptions cleared.")
    }


    /**
     * Creates and starts a subscription on the current client, and the map is updated later in
     * onSubscribed. With no client it only logs. Exceptions thrown while creating or starting the
     * subscription are logged and not rethrown.
     */
    fun subscribe(channel: String) {
        Logger2.log(Logger2.LogCategory.Default.category(), "➕ [subscribe] channel=$channel")
        try {
            val sub = client?.newSubscription(channel, SubscriptionOptions(), this.subscriptionListener)
            if (sub != null) {
                sub.subscribe()
                Logger2.log(Logger2.LogCategory.Default.category(), "📡 [subscribe] Sent subscribe request for channel=$channel")
            } else {
                Logger2.error(Logger2.LogCategory.Default.category(), "⚠️ [subscribe] Client not ready or null")
            }
        } catch (e: Exception) {
            Logger2.error(Logger2.LogCategory.Default.category(), "❌ [subscribe] Exception: ${e.message}")
        }
    }

    /**
     * Handles connection-level events. Only onConnected and onError do more than log.
     */
    private val clientListener = object : EventListener() {
        override fun onConnected(client: Client?, event: ConnectedEvent) {
            Logger2.log(Logger2.LogCategory.Default.category(), "✅ [onConnected] clientId=${event.client}, thread=${Thread.currentThread().name}")
            val gameConfig = SdkCore.component().gameInfo().get()
            val gameId = gameConfig.gameId?.lowercase()
            val userId = SdkCore.component().userInfo()?.userId
            // Example: gameId ABC and userId 42 give abc:42, so the user channel is user:abc:42.
            // With roleId r1 and serverId s1, the role channel is role:abc:42:r1:s1. A null id
            // appears as the text null.
            val channel = "$gameId:$userId"
            subscribe("user:$channel")

            if(gameContext != null) {
                subscribe("role:$channel:${gameContext.roleId}:${gameContext.serverId}")
            }
        }

        override fun onConnecting(client: Client?, event: ConnectingEvent) {
            Logger2.log(Logger2.LogCategory.Default.category(), "🌐 [onConnecting] reason=${event.reason}")
        }

        override fun onDisconnected(client: Client?, event: DisconnectedEvent) {
            Logger2.log(Logger2.LogCategory.Default.category(), "⚠️ [onDisconnected] reason=${event.reason}")
        }

        override fun onError(client: Client?, event: ErrorEvent) {
            Logger2.error(Logger2.LogCategory.Default.category(), "❌ [onError] ${event.error}")
            // Client errors are forwarded unchanged to the listener stored by connect.
            sdkListener?.onError(event)

        }

        // Server-side publications are only logged. In-app messages arrive through
        // subscriptionListener.
        override fun onPublication(client: Client?, event: ServerPublicationEvent) {
            val dataStr = String(event.data, Charsets.UTF_8)
            Logger2.log(Logger2.LogCategory.Default.category(), "💬 [onPublication] channel=${event.channel}, data=$dataStr")
        }

        override fun onSubscribed(client: Client?, event: ServerSubscribedEvent) {
            Logger2.log(Logger2.LogCategory.Default.category(), "🧩 [onSubscribed] server-channel=${event.channel}")
        }
    }

    /**
     * Handles per-channel events. onSubscribed keeps the map current, and onPublication drives
     * in-app message delivery.
     */
    private val subscriptionListener = object : SubscriptionEventListener() {
        override fun onError(sub: Subscription, event: SubscriptionErrorEvent) {
            Logger2.error(Logger2.LogCategory.Default.category(), "❌ [onError] channel=${sub.channel}, error=${event.error}")
        }

        // Publications with a null subscription are dropped. Each publication runs in its own
        // coroutine, so messages may be handled out of arrival order.
        override fun onPublication(sub: Subscription?, event: PublicationEvent) {
            if (sub != null) {
                scope.launch {
                    val dataStr = String(event.data, Charsets.UTF_8)
                    Logger2.log(Logger2.LogCategory.Default.category(), "💡 [onPublication] Received data from ${sub.channel}: $dataStr ${Thread.currentThread().name}")


                    try {
                        val json = GsonUtils.fromJson(dataStr, InAppMessageData::class.java)
                        // Only code 1001 is handled, and other codes are skipped without a log.
                        // Exceptions thrown while parsing fall to the catch below.
                        if (json != null && json.code == 1001) {
                            // The message is kept while startSec + durationSec is at least the
                            // current timestamp. For example, start 1000 with duration 60 is
                            // accepted up to time 1060. A null model or an expired message goes to
                            // the else branch.
                            val model = json.model

                            // ✅ Kiểm tra hết hạn
                            if (model != null &&
                                json.startSec + json.durationSec >= FlowExtensions.currentTimestamp().toLong()
                            ) {
                                // sentAt, receivedAt and displayedAt all get the current time, and
                                // expiryAt gets the end of the validity window.
                                model.apply {
                                    sentAt = FlowExtensions.currentTimestamp()
                                    receivedAt = FlowExtensions.currentTimestamp()
                                    displayedAt = FlowExtensions.currentTimestamp()
                                    expiryAt = json.startSec + json.durationSec
                                }
                                Logger2.log(Logger2.LogCategory.Default.category(), "📨 [onPublication] Parsed message: msgId=${model.msgId}, type=${model.messageType}, priority=${model.priority}, expiryAtSec=${model.expiryAtSec}")

                                // ✅ Gửi push nội bộ
                                val extras = model.toExtras()
                                // Records whether the game or the SDK controls display, as
                                // GameControl reports at the moment of receipt.
                                extras["iam_display_controlled_by"] = if (GameControl.isGameControlled()) {
                                    "game"
                                } else {
                                    "sdk"
                                }
                                // The local push goes out before the ack and before the listener
                                // is told. The ack's outcome is only logged in handleAckResult and
                                // does not change delivery.
                                PushNotifier.send(
                                    SdkCore.component().contextSDK,
                                    DisplayType.IN_APP,
                                    extras,
                                    DeliveryStatus.RECEIVED
                                )

                                // ✅ Gửi ack về Centrifugo
                                client?.rpc("ack", GsonUtils.toJson(hashMapOf("msgId" to model.msgId)).toByteArray(Charsets.UTF_8)) { aError, aResult ->
                                    handleAckResult(model, aError, aResult)
                                }

                                // ✅ Notify game listener
                                sdkListener?.onInAppMessage(model)

                            } else {
                                Logger2.error(Logger2.LogCategory.Default.category(), "⚠️ [onPublication] Failed to parse message JSON: $json")
                            }
                        }
                    } catch (e: Exception) {
                        Logger2.error(Logger2.LogCategory.Default.category(), "❌ [onPublication] Exception parsing data: ${e.message}")
                    }
                }
            }
        }

        // The only place entries enter the map. A repeated confirmation for the same channel
        // replaces the earlier entry.
        override fun onSubscribed(sub: Subscription, event: SubscribedEvent) {
            synchronized(subscriptions) { subscriptions[sub.channel] = sub }
            Logger2.log(Logger2.LogCategory.Default.category(), "✅ [onSubscribed] ${sub.channel}, recovered=${event.recovered}")
        }

        override fun onSubscribing(sub: Subscription, event: SubscribingEvent) {
            Logger2.log(Logger2.LogCategory.Default.category(), "📡 [onSubscribing] ${sub.channel}, reason=${event.reason}")
        }

        override fun onUnsubscribed(sub: Subscription, event: UnsubscribedEvent) {
            Logger2.log(Logger2.LogCategory.Default.category(), "🚪 [onUnsubscribed] ${sub.channel}, reason=${event.reason}")
        }
    }
    /**
     * An error takes precedence over a result. A result's data is decoded as UTF-8 for the log,
     * and if both are null a warning is logged. Nothing is retried.
     */
    private fun handleAckResult(
        model: InAppMessageModel,
        aError: Throwable?,
        aResult: RPCResult?
    ) {
        when {
            // ❌ Trường hợp có lỗi thực sự
            aError != null -> {
                Logger2.error(Logger2.LogCategory.Default.category(), "❌ [RPC] 'ack' failed for msgId=${model.msgId}: ${aError.message}")
                aError.printStackTrace()
            }

            // ✅ Thành công
            aResult != null -> {
                val msg = try {
                    aResult.data.toString(Charsets.UTF_8)
                } catch (e: Exception) {
                    "Invalid response format"
                }
                Logger2.log(Logger2.LogCategory.Default.category(), "✅ [RPC] 'ack' success for msgId=${model.msgId}, response=$msg")
            }

            // ⚠️ Cả hai đều null
            else -> {
                Logger2.warn(
                    Logger2.LogCategory.Default.category(), "⚠️ [RPC] 'ack' completed with null result and no error (msgId=${model.msgId})"
                )
            }
        }
    }
}
