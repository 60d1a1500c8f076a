/*
 * The activity that hosts the SDK's screens: the login flow, guest recovery, the web page and the
 * app inbox, chosen by the intent's "screen". The companion's functions are the entries the facade calls: each
 * registers the receiver of the screen's result, then opens the screen.
 */
package vng.com.sdk.internal.core.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.viewbinding.ViewBinding
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.core.interfaces.AppInboxListener
import vng.com.sdk.core.interfaces.LoginListener
import vng.com.sdk.core.interfaces.ShowPageListener
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.broadcastReceiver.AppInboxReceiver
import vng.com.sdk.internal.core.broadcastReceiver.BroadcastHelper
import vng.com.sdk.internal.core.broadcastReceiver.KeyedBroadcastReceiver
import vng.com.sdk.internal.core.broadcastReceiver.LoginResultReceiver
import vng.com.sdk.internal.core.broadcastReceiver.PageEvent
import vng.com.sdk.internal.core.ui.base.BaseActivity
import vng.com.sdk.internal.core.ui.fragments.appInbox.AppInboxFragment
import vng.com.sdk.internal.core.ui.fragments.login.main.LoginFlowFragment
import vng.com.sdk.internal.core.ui.fragments.recoveryGuest.RecoveryGuestFragment
import vng.com.sdk.internal.core.ui.fragments.webview.WebViewFragment
import vng.com.sdk.internal.core.ui.fragments.webview.WebViewViewModel

/**
 * Hosts the SDK's screens. The companion's openX functions first register a receiver with
 * BroadcastHelper under an action, then start this activity with the screen's name. Registering
 * first means a result sent under that action has somewhere to go. When the first screen ends with
 * a user, onResult broadcasts it under LoginFlowFragment.LOGIN_ACTION, where the receiver made by
 * registerLogin picks it up. The companion also holds the single inbox floating button.
 */
class SdkActivity : BaseActivity<ViewBinding, ViewModel>() {

    /**
     * Picks the screen from the EXTRA_SCREEN extra. All the intent's extras become the fragment's
     * arguments, so WebViewViewModel.ARG_URL reaches the web page and ARG_LOGIN_TYPE reaches the
     * login flow.
     */
    override fun createFirstScreen(): Fragment? {
        val args = intent.extras ?: Bundle()
        val screen: Fragment = when (args.getString(EXTRA_SCREEN)) {
            SCREEN_LOGIN -> LoginFlowFragment()
            SCREEN_RECOVERY_GUEST -> RecoveryGuestFragment()
            SCREEN_WEB_PAGE -> WebViewFragment()
            SCREEN_APP_INBOX -> AppInboxFragment()
            else -> return null.also { finish() }
        }
        return screen.apply { arguments = args }
    }

    /** A user the first screen went back with is the login's result. */
    override fun onResult(result: Bundle) {
        // Only a UserInfo stored under "user_info" counts as a result. Any other result, such as
        // back's {"is_back": true}, is ignored.
        val user = result.getSerializable("user_info") as? UserInfo ?: return
        BroadcastHelper.instance(this).sendEvent(PageEvent(user), LoginFlowFragment.LOGIN_ACTION)
    }

    companion object {
        const val EXTRA_SCREEN = "screen"
        const val SCREEN_LOGIN = "login"
        const val SCREEN_RECOVERY_GUEST = "recovery_guest"
        const val SCREEN_WEB_PAGE = "web_page"
        const val SCREEN_APP_INBOX = "app_inbox"

        /** The action WebViewFragment's close is sent under. */
        const val SHOW_PAGE_ACTION = "show_page"

        /**
         * Holds at most one login receiver. Each openLogin or openRecoveryGuest replaces the
         * previous one.
         */
        private var loginReceiver: LoginResultReceiver? = null
        internal var inboxButton: InboxFloatingButton? = null
            private set

        /**
         * Adds FLAG_ACTIVITY_NEW_TASK only when the context is not an Activity, as Android
         * requires for starting an activity from such a context. The screen extra is put last, so
         * a "screen" key inside extras cannot override it.
         */
        @JvmStatic
        fun intent(context: Context, screen: String, extras: Bundle = Bundle()): Intent =
            Intent(context, SdkActivity::class.java).putExtras(extras).putExtra(EXTRA_SCREEN, screen)
                .addFlags(if (context is android.app.Activity) 0 else Intent.FLAG_ACTIVITY_NEW_TASK)

        /**
         * PASS.autoLogin: goes on with the stored user's session, or shows the login buttons; the
         * result reaches [listener] once.
         */
        @JvmStatic
        fun openLogin(context: Context, listener: LoginListener) {
            val stored = SdkCore.getInstance().locator.userInfo
            registerLogin(context, listener)
            // Passes the stored user's login type to the login flow, or null when no user is
            // stored.
            val extras = bundleOf(LoginFlowFragment.ARG_LOGIN_TYPE to stored?.loginType)
            context.startActivity(intent(context, SCREEN_LOGIN, extras))
        }

        /** Guest recovery; a recovered user reaches [listener] as a login. */
        @JvmStatic
        fun openRecoveryGuest(context: Context, listener: LoginListener) {
            registerLogin(context, listener)
            context.startActivity(intent(context, SCREEN_RECOVERY_GUEST))
        }

        /** PASS.showWebView / showPage: opens [url]; its close reaches [listener]. */
        @JvmStatic
        fun openWebView(context: Context, url: String?, listener: ShowPageListener) {
            // Registers a receiver marked non-repeating under SHOW_PAGE_ACTION. Any PageEvent it
            // receives is reported to the listener as the page's close.
            BroadcastHelper.instance(context).register(object : KeyedBroadcastReceiver<PageEvent<*>>(SHOW_PAGE_ACTION) {
                override val isRepeating = false
                override fun deliver(context: Context, data: PageEvent<*>) = listener.onClose()
            })
            context.startActivity(intent(context, SCREEN_WEB_PAGE, bundleOf(WebViewViewModel.ARG_URL to url)))
            // onShow(true) fires as soon as the activity is started, not when the page has loaded.
            listener.onShow(true)
        }

        /** The inbox; its close reaches [listener] once. */
        @JvmStatic
        fun openInbox(context: Context, listener: AppInboxListener?) {
            // Without a listener no receiver is registered, which is the case for the floating
            // button's taps.
            if (listener != null) {
                val helper = BroadcastHelper.instance(context)
                val receiver = AppInboxReceiver(AppInboxFragment.APP_INBOX_ACTION)
                receiver.listener = object : AppInboxListener {
                    // The receiver unregisters itself before calling the game's listener, so a
                    // later close does not reach this listener again.
                    override fun onComplete() {
                        helper.unregister(receiver)
                        listener.onComplete()
                    }
                }
                helper.register(receiver)
            }
            context.startActivity(intent(context, SCREEN_APP_INBOX))
        }

        /** VGSDKAppInbox.showFloatingButton: the inbox button over [activity]; a tap opens the inbox. */
        @JvmStatic
        fun showInboxButton(activity: Activity) {
            // Hides any earlier button first, so only one is held and shown at a time.
            hideInboxButton()
            inboxButton = InboxFloatingButton { openInbox(activity, null) }.also { it.attach(activity) }
        }

        /** VGSDKAppInbox.hideFloatingButton. */
        @JvmStatic
        fun hideInboxButton() {
            // Dismisses and then detaches the button. Clearing the field afterwards makes a second
            // hide do nothing.
            inboxButton?.let { it.dismiss(); it.detach() }
            inboxButton = null
        }

        private fun registerLogin(context: Context, listener: LoginListener) {
            val helper = BroadcastHelper.instance(context)
            // Unregisters the previous receiver so that the listener of an earlier call does not
            // get the next login result.
            loginReceiver?.let { helper.unregister(it) }
            loginReceiver = LoginResultReceiver(LoginFlowFragment.LOGIN_ACTION).also {
                it.loginListener = object : LoginListener {
                    override fun onSuccess(userInfo: UserInfo) {
                        // Both outcomes unregister the receiver before forwarding, so each
                        // registration delivers one result.
                        helper.unregister(it)
                        listener.onSuccess(userInfo)
                    }

                    override fun onFail(error: Error) {
                        helper.unregister(it)
                        listener.onFail(error)
                    }
                }
                helper.register(it)
            }
        }
    }
}
