/*
 * The in-app message service's telemetry settings: the app's id and key there, set from the boot
 * info when the in-app message bootstrap starts and cleared when it restarts for another user.
 */
package vng.com.sdk.internal.core.helper

object Telemetry {
    @Volatile
    var appId: String? = null
        private set

    @Volatile
    var clientKey: String? = null
        private set

    @JvmStatic
    fun configure(appId: String?, clientKey: String?) {
        this.appId = appId
        this.clientKey = clientKey
        Logger2.log(Logger2.LogCategory.apollo, "Telemetry configured for app $appId")
    }

    @JvmStatic
    fun reset() {
        appId = null
        clientKey = null
    }
}
