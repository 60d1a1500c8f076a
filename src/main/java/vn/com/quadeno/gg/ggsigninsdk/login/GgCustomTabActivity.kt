/*
 * Runs one browser sign-in step in a Custom Tab and turns its outcome into a single activity
 * result for the caller. onCreate either opens the tab under request 1000 or, when started without
 * the tab flag, reads a redirect Uri from its own intent. onNewIntent reads a redirect that
 * reaches the running instance. A tab that closes without a redirect shows up as two flags:
 * onActivityResult sets customTabClosed, and onStop has set tabWasShown. onResume then reports a
 * cancel. Every path ends in deliverResult, which lets only the first result through and finishes
 * the activity.
 */
package vn.com.quadeno.gg.ggsigninsdk.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.browser.customtabs.CustomTabsIntent
import vn.com.quadeno.gg.ggsigninsdk.qos.QosLogger

class GgCustomTabActivity : Activity() {
    /**
     * Bundle keys for the three flags kept across recreation; resultDelivered is not saved with
     * them.
     */
    private val customTabClosedKey = "customTabClosedKey"
    private val openingKey = "openingKey"
    private val tabWasShownKey = "tabWasShownKey"
    /**
     * onResume uses this to defer the cancel report until the current lifecycle callback has
     * returned.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var customTabClosed = false
    private var opening = false
    /**
     * Set once by deliverResult, after which later calls do nothing, so a redirect and a cancel
     * can never both be reported.
     */
    private var resultDelivered = false
    /**
     * Becomes true in onStop while the flow is open, meaning this activity went into the
     * background behind the tab at least once.
     */
    private var tabWasShown = false
    private var webUrl: String? = null

    /**
     * A missing Uri is reported as ERROR_CODE invalid_argument. Otherwise ResultHandler gets the
     * Uri with two callbacks: the first packs state and AUTHORIZATION_CODE, the second packs
     * state, ERROR_CODE and ERROR_MESSAGE. All of these replies use RESULT_OK, so the caller tells
     * them apart by their extras.
     */
    private fun handleResultUri(data: Uri?) {
        if (data == null) {
            QosLogger.logEvent("login_failed", "Not found result uri deeplink")
            deliverResult(RESULT_OK, Intent().putExtra("ERROR_CODE", "invalid_argument"))
            return
        }

        ResultHandler.handleResult(data, { state, code ->
            deliverResult(
                RESULT_OK,
                Intent()
                    .putExtra("state", state)
                    .putExtra("AUTHORIZATION_CODE", code)
            )
        }, { state, errorCode, errorMessage ->
            deliverResult(
                RESULT_OK,
                Intent()
                    .putExtra("state", state)
                    .putExtra("ERROR_CODE", errorCode)
                    .putExtra("ERROR_MESSAGE", errorMessage)
            )
        })
    }

    /**
     * Any Throwable from building or starting the tab, such as no activity able to handle the Uri,
     * becomes RESULT_CANCELED with CUSTOM_TABS_NOT_SUPPORTED. The caller uses that flag to fall
     * back. A null webUrl is parsed as an empty Uri rather than failing here.
     */
    private fun oauthByCustomTabs() {
        try {
            val customTabsIntent = CustomTabsIntent.Builder().build()
            customTabsIntent.intent.data = Uri.parse(webUrl ?: "")
            startActivityForResult(customTabsIntent.intent, 1000)
        } catch (e: Throwable) {
            QosLogger.logEvent("custom tabs not supported")
            deliverResult(
                Activity.RESULT_CANCELED,
                Intent().putExtra("CUSTOM_TABS_NOT_SUPPORTED", true)
            )
        }
    }

    private fun deliverResult(resultCode: Int, data: Intent?) {
        if (resultDelivered) return
        resultDelivered = true
        setResult(resultCode, data)
        finish()
    }

    /**
     * Request 1000 returns when the tab activity ends. Only the flag is recorded here, and the
     * decision is left to onResume, which also needs tabWasShown.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1000) {
            customTabClosed = true
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        opening = savedInstanceState?.getBoolean(openingKey) ?: false

        // Recreated while the flow was already running: wait for its result instead of starting again
        if (opening) {
            return
        }

        opening = true

        webUrl = intent.getStringExtra(WEB_URL)

        if (intent.getBooleanExtra(OPEN_CUSTOM_TAB, false)) {
            // Cleared on the stored intent so a later read of this same intent does not start the
            // tab a second time.
            intent.putExtra(OPEN_CUSTOM_TAB, false)
            oauthByCustomTabs()
        } else {
            // Started without the tab flag, the activity takes its intent's own data Uri as the
            // redirect result.
            handleResultUri(intent?.data)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A redirect delivered to the running instance. If it is delivered first, deliverResult
        // turns any cancel posted later by onResume into a no-op.
        handleResultUri(intent?.data)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // opening was already read in onCreate; these two restore the closed-tab check that
        // onResume needs.
        customTabClosed = savedInstanceState.getBoolean(customTabClosedKey)
        tabWasShown = savedInstanceState.getBoolean(tabWasShownKey)
    }

    override fun onResume() {
        super.onResume()
        // Both flags are required. Example: launching the tab stops this activity (tabWasShown
        // true), and closing the tab returns request 1000 (customTabClosed true), so the user left
        // without a redirect and a cancel is reported.
        if (customTabClosed && tabWasShown) {
            // Posted rather than called directly, so it runs after onResume returns; a result
            // already delivered by then makes it do nothing.
            mainHandler.post {
                deliverResult(RESULT_OK, Intent().putExtra("ERROR_CODE", "cancel"))
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(customTabClosedKey, customTabClosed)
        outState.putBoolean(openingKey, opening)
        outState.putBoolean(tabWasShownKey, tabWasShown)
    }

    override fun onStop() {
        super.onStop()
        // Skipped before opening is set and after a result, so finishing on a delivered result
        // does not mark the tab as shown.
        if (opening && !resultDelivered) {
            tabWasShown = true
        }
    }

    companion object {
        private const val OPEN_CUSTOM_TAB = "OPEN_CUSTOM_TAB"
        private const val WEB_URL = "WEB_URL"

        /**
         * The only entry point that sets OPEN_CUSTOM_TAB; the caller gets the outcome through its
         * own onActivityResult.
         */
        fun newIntent(context: Context, url: String): Intent {
            return Intent(context, GgCustomTabActivity::class.java)
                .putExtra(OPEN_CUSTOM_TAB, true)
                .putExtra(WEB_URL, url)
        }
    }
}
