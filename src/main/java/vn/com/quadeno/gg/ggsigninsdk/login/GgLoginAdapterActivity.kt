/*
 * Chooses how to run one sign-in flow and forwards the final outcome to LoginMethodHandler.
 * onCreate reads the LoginInfo extra and first tries an app intent under request 1002, then
 * GgCustomTabActivity under request 1001. When that activity reports Custom Tabs as unavailable,
 * onResume shows a WebViewLoginFragment instead. onActivityResult validates the returned state
 * before accepting an authorization code, and each outcome ends in handleSuccess or handleError,
 * which mark resultHandled and finish. opening and pendingOpenWebView are saved, so a recreated
 * instance neither restarts the flow nor loses a pending fallback.
 */
package vn.com.quadeno.gg.ggsigninsdk.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import vn.com.quadeno.gg.ggsigninsdk.internal.GgSignInSDKInfoManager
import vn.com.quadeno.gg.ggsigninsdk.qos.QosLogger
import vng.com.sdk.R

class GgLoginAdapterActivity : Activity() {
    private val resultHandledKey = "resultHandledKey"
    private val pendingOpenWebViewKey = "pendingOpenWebView"
    private val openingKey = "openingKey"

    /**
     * Guards onDestroy: once a result has gone to LoginMethodHandler, no second failure is sent.
     */
    private var resultHandled = false
    /**
     * Set by onActivityResult and consumed by onResume, possibly in a recreated instance after
     * being restored.
     */
    private var pendingOpenWebView = false
    /**
     * True once a flow has started; saved so that onCreate in a recreated instance skips starting
     * another.
     */
    private var opening = false
    private var loginInfo: LoginInfo? = null

    private fun getWebUrl(loginInfo: LoginInfo): String {
        return NavigationBuilder.buildBrowserUrlLogin(loginInfo)
    }

    /**
     * True only if some installed activity resolves the intent, so an intent nothing handles is
     * never started.
     */
    private fun isAbleToLaunch(intent: Intent): Boolean {
        return intent.resolveActivity(packageManager) != null
    }

    private fun oauthByCustomTabs(loginInfo: LoginInfo) {
        startActivityForResult(GgCustomTabActivity.newIntent(this, getWebUrl(loginInfo)), 1001)
    }

    /**
     * Returns true only when an app intent was built, resolves to an activity and was started. The
     * returns inside let leave the whole function. A null loginInfo or a null intent gives false,
     * which makes onCreate fall back to Custom Tabs.
     */
    private fun oauthByGgApp(): Boolean {
        return loginInfo?.let {
            val ggAppIntent = NavigationBuilder.buildInAppIntent(it)
            if (ggAppIntent != null && isAbleToLaunch(ggAppIntent)) {
                startActivityForResult(ggAppIntent, 1002)
                return true
            }
            return false
        } ?: false
    }

    /**
     * Sets the layout holding R.id.container before replacing its content with a web view page.
     * The page uses the same browser URL the tab would have opened.
     */
    private fun oauthByWebView(loginInfo: LoginInfo) {
        setContentView(R.layout.activity_gg_login_adapter_activity)
        fragmentManager
            .beginTransaction()
            .replace(R.id.container, WebViewLoginFragment.newInstance(getWebUrl(loginInfo)))
            .commit()
    }

    /**
     * resultHandled is set before finish so that onDestroy treats the flow as handled and sends
     * nothing more.
     */
    fun handleError(errorCode: String, message: String) {
        resultHandled = true
        LoginMethodHandler.handleFailure(errorCode, message)
        finish()
    }

    fun handleSuccess(authorizationCode: String) {
        resultHandled = true
        LoginMethodHandler.handleSuccess(authorizationCode)
        finish()
    }

    /**
     * Accepts a state only if it is non-null, non-empty and equal to the one from
     * GgSignInSDKInfoManager. For example, a stored state abc accepts abc and rejects abd or null.
     */
    fun isValidState(returnState: String?): Boolean {
        return !(returnState == null || returnState.isEmpty()) && returnState == GgSignInSDKInfoManager.getState()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            requestCode == 1001 -> {
                if (resultCode == Activity.RESULT_CANCELED && data != null &&
                    data.getBooleanExtra("CUSTOM_TABS_NOT_SUPPORTED", false)) {
                    // Fall back to the web view once this activity is resumed
                    pendingOpenWebView = true
                } else if (resultCode == Activity.RESULT_OK) {
                    // GgCustomTabActivity sends its own errors (invalid_argument, cancel) without
                    // a state, so this check comes before the state check; the code also serves as
                    // the message.
                    data?.getStringExtra("ERROR_CODE")?.takeIf { it.isNotEmpty() }?.let {
                        handleError(it, it)
                        return
                    }

                    val state = data?.getStringExtra("state")
                    // Any reply past the error check must carry the issued state; anything else is
                    // rejected as invalid_state before a code is even read.
                    if (!isValidState(state)) {
                        QosLogger.logEvent(
                            "error_invalid_client_state",
                            "Invalid state, localState:" + GgSignInSDKInfoManager.getState() + ", receivedState:" + state
                        )
                        handleError("invalid_state", "Invalid state")
                        return
                    }

                    val authorizationCode = data?.getStringExtra("AUTHORIZATION_CODE")
                    // A non-empty code wins. With no code the reply is treated as an error, using
                    // an empty code and message if none were sent.
                    if (!authorizationCode.isNullOrEmpty()) {
                        handleSuccess(authorizationCode)
                        return
                    }

                    val errorCode = data?.getStringExtra("ERROR_CODE") ?: ""
                    val errorMessage = data?.getStringExtra("ERROR_MESSAGE") ?: ""
                    if (errorCode.isEmpty()) {
                        QosLogger.logEvent(
                            "login_failed",
                            "Empty errorCode, requestCode:" + requestCode + ", resultCode" + resultCode
                        )
                    }
                    handleError(errorCode, errorMessage)
                } else {
                    // Reached for any other result code, such as RESULT_CANCELED without the flag
                    // when GgCustomTabActivity finished without setting a result.
                    QosLogger.logEvent(
                        "login_failed",
                        "Unable to handle, requestCode:" + requestCode + ", resultCode" + resultCode
                    )
                    handleError("login_failed", "Login Failed")
                }
            }
            requestCode == 1002 -> {
                // Same sequence as request 1001 but without the early ERROR_CODE check, so an
                // error reply from the app is only accepted with a valid state.
                if (resultCode == Activity.RESULT_OK) {
                    val state = data?.getStringExtra("state")
                    if (!isValidState(state)) {
                        QosLogger.logEvent(
                            "error_invalid_client_state",
                            "Invalid state, localState:" + GgSignInSDKInfoManager.getState() + ",receivedState:" + state
                        )
                        handleError("invalid_state", "Invalid state")
                        return
                    }

                    val authorizationCode = data?.getStringExtra("AUTHORIZATION_CODE")
                    if (!authorizationCode.isNullOrEmpty()) {
                        handleSuccess(authorizationCode)
                        return
                    }

                    val errorCode = data?.getStringExtra("ERROR_CODE") ?: ""
                    val errorMessage = data?.getStringExtra("ERROR_MESSAGE") ?: ""
                    if (errorCode.isEmpty()) {
                        QosLogger.logEvent(
                            "login_failed",
                            "Empty errorCode, requestCode:" + requestCode + ", resultCode:" + resultCode
                        )
                    }
                    handleError(errorCode, errorMessage)
                } else {
                    QosLogger.logEvent(
                        "login_failed",
                        "Unable to handle, requestCode:" + requestCode + ",resultCode" + resultCode
                    )
                    handleError("login_failed", "Login Failed")
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        opening = savedInstanceState?.getBoolean(openingKey) ?: false
        // Recreated while the flow was already running: wait for its result instead of starting again
        val flowRunning = opening

        // Set before anything can fail, so any state saved from here on marks the flow as running.
        opening = true

        // The first key present wins, checked in the order GG, SOCIAL, PLAY_NOW; newIntent sets
        // exactly one.
        loginInfo = when {
            intent.hasExtra(LOGIN_INFO_GG) -> intent.getParcelableExtra(LOGIN_INFO_GG)
            intent.hasExtra(LOGIN_INFO_SOCIAL) -> intent.getParcelableExtra(LOGIN_INFO_SOCIAL)
            intent.hasExtra(LOGIN_INFO_PLAY_NOW) -> intent.getParcelableExtra(LOGIN_INFO_PLAY_NOW)
            else -> null
        }

        // Without LoginInfo nothing can be launched, so the flow ends as login_failed at once.
        if (loginInfo == null) {
            QosLogger.logEvent("login_failed", "Not found loginInfo")
            handleError("login_failed", "Login Failed")
            return
        }

        if (flowRunning) {
            // A web view page restored with this instance needs its container again.
            if (fragmentManager.findFragmentById(R.id.container) != null) {
                setContentView(R.layout.activity_gg_login_adapter_activity)
            }
            // Nothing is launched again; this instance keeps waiting in onActivityResult for the
            // result of the flow already running.
            return
        }

        // The app route is preferred; Custom Tabs run only when no app intent was started.
        if (!oauthByGgApp()) {
            oauthByCustomTabs(loginInfo!!)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Any instance that finishes without handleError or handleSuccess reports a failure here;
        // one destroyed only to be recreated does not.
        if (!resultHandled && isFinishing) {
            resultHandled = true
            LoginMethodHandler.handleFailure("login_failed", "Login Failed")
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restored after onCreate and before onResume, so a fallback requested before recreation
        // still opens.
        resultHandled = savedInstanceState.getBoolean(resultHandledKey)
        pendingOpenWebView = savedInstanceState.getBoolean(pendingOpenWebViewKey)
    }

    override fun onResume() {
        super.onResume()
        if (pendingOpenWebView) {
            // Cleared first so that a later resume does not replace the web view page again.
            pendingOpenWebView = false
            loginInfo?.let { oauthByWebView(it) }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(resultHandledKey, resultHandled)
        outState.putBoolean(pendingOpenWebViewKey, pendingOpenWebView)
        outState.putBoolean(openingKey, opening)
    }

    companion object {
        const val LOGIN_INFO_GG = "LOGIN_INFO_GG"
        const val LOGIN_INFO_SOCIAL = "LOGIN_INFO_SOCIAL"
        const val LOGIN_INFO_PLAY_NOW = "LOGIN_INFO_PLAY_NOW"

        /**
         * key must be one of the three constants above, or onCreate finds no LoginInfo and fails
         * with login_failed.
         */
        fun newIntent(context: Context, key: String, loginInfo: LoginInfo): Intent {
            return Intent(context, GgLoginAdapterActivity::class.java).putExtra(key, loginInfo)
        }
    }
}
