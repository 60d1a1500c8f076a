/*
 * The app inbox's floating button and the deep links of in-app messages. The button's state is
 * kept here for the inbox screens (the SDK's UI part), and the deep link of an in-app message the
 * player opens is handed to the game's listener.
 */
package vng.com.sdk

import android.app.Activity
import android.util.Log

import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.ui.SdkActivity

import vng.com.sdk.core.interfaces.VGSDKInAppMessageDeepLinkListener

object VGSDKAppInbox {

    private const val TAG = "VGSDKAppInbox"

    /**
     * Whether the game wants the floating button shown.
     */
    @Volatile
    internal var isFloatingButtonVisible = false
        private set

    @Volatile
    private var deepLinkListener: VGSDKInAppMessageDeepLinkListener? = null

    @JvmStatic
    fun showFloatingButton() {
        isFloatingButtonVisible = true
        onGameActivity { SdkActivity.showInboxButton(it) }
    }

    @JvmStatic
    fun hideFloatingButton() {
        isFloatingButtonVisible = false
        onGameActivity { SdkActivity.hideInboxButton() }
    }

    /** Runs [action] on the UI thread of the current activity, once the SDK core is up. */
    private fun onGameActivity(action: (Activity) -> Unit) {
        val activity = if (SdkCore.isInitialized()) SdkCore.getInstance().locator.activityProvider.currentActivity else null
        activity?.runOnUiThread { action(activity) }
    }

    /**
     * The game's listener for deep links of in-app messages; null removes it.
     */
    @JvmStatic
    fun setInAppMessageDeepLinkListener(listener: VGSDKInAppMessageDeepLinkListener?) {
        deepLinkListener = listener
    }

    /**
     * Passes the deep link of an in-app message the player opened to the game's listener (called
     * by the in-app message's dialog, InAppMessageReceiver). Returns false, and drops the link, when no listener is set.
     */
    @JvmStatic
    fun deliverDeepLink(deepLink: String): Boolean {
        val listener = deepLinkListener
        if (listener == null) {
            Log.w(TAG, "no deep link listener, dropped: $deepLink")
            return false
        }
        listener.onDeepLink(deepLink)
        return true
    }
}
