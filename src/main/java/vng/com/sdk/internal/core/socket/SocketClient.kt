/*
 * The analytics socket: where a tracker may stream its events. No analytics socket server is
 * configured in this build ([SocketConfig.takeIfIsSupported] answers null), so none is opened.
 */
package vng.com.sdk.internal.core.socket

import org.json.JSONObject
import vng.com.sdk.internal.core.helper.Logger2

class SocketConfig(val url: String?) {
    /** This config, when it names a server. */
    fun takeIfIsSupported(): SocketConfig? = takeIf { !url.isNullOrBlank() }
}

class SocketClient(private val config: SocketConfig) {
    @Volatile
    private var connected = false

    fun connect() {
        connected = false
        Logger2.log(Logger2.LogCategory.Tracking, "Analytics socket ${config.url}: no socket client in this build")
    }

    fun disconnect() {
        connected = false
    }

    fun send(json: JSONObject) {
        if (!connected) Logger2.log(Logger2.LogCategory.Tracking, "Analytics socket not connected; event dropped")
    }
}
