/*
 * Shows an in-app message the socket received (PushNotifier's broadcast) over the current activity
 * when the SDK shows them (not the game): a dialog with its title and content, whose OK hands the
 * message's deep link to the game's listener (VGSDKAppInbox.deliverDeepLink).
 */
package vng.com.sdk.internal.core.notification.push

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.rendario.totalfootball.sea.R as AppR
import vng.com.sdk.R
import vng.com.sdk.VGSDKAppInbox
import vng.com.sdk.internal.core.SdkCore

class InAppMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.getStringExtra("iam_display_controlled_by") != "sdk" || !SdkCore.isInitialized()) return
        val activity = SdkCore.getInstance().locator.activityProvider.currentActivity ?: return
        val deepLink = intent.getStringExtra("deepLink")
        AlertDialog.Builder(activity).setTitle(intent.getStringExtra("title")).setMessage(intent.getStringExtra("content"))
            .setPositiveButton(R.string.ok) { _, _ -> if (!deepLink.isNullOrBlank()) VGSDKAppInbox.deliverDeepLink(deepLink) }
            .setNegativeButton(AppR.string.sdkClose, null)
            .show()
    }
}
