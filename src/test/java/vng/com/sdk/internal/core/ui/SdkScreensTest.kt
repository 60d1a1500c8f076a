/*
 * Drives the SDK's screens under Robolectric, with one local server started per test class. Each
 * test calls a static SdkActivity entry, which records a start intent on the application's shadow.
 * `startNext` builds that activity and `waitFor` pumps the main looper until work from other
 * threads has landed. `setUp` must run first: it sets the server URL before `SdkCore.init` and
 * then fills the locator's configs that the screens read. Listener callbacks collect into
 * `results`, which the assertions inspect.
 */
package vng.com.sdk.internal.core.ui

import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import host.LocalServer
import host.PublisherServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import vng.com.sdk.R
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.core.interfaces.LoginListener
import vng.com.sdk.core.interfaces.ShowPageListener
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.data.models.BootInfo
import vng.com.sdk.internal.core.data.models.GameConfig
import vng.com.sdk.internal.core.data.models.ItemData
import vng.com.sdk.internal.core.data.models.LoginChannel
import vng.com.sdk.internal.core.data.models.UserConfig
import vng.com.sdk.internal.core.enums.LoginType
import vng.com.sdk.internal.core.ui.fragments.appInbox.AppInboxFragment
import vng.com.sdk.internal.core.ui.fragments.login.main.LoginViewModel
import vng.com.sdk.internal.core.ui.views.LoginButton

/** The SDK's screens, opened through SdkActivity's entries as the facade opens them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SdkScreensTest {
    /**
     * Runs once, when the class is first used, so all tests share one server; `start()` returns
     * the base URL that `setUp` hands on.
     */
    companion object {
        private val local = LocalServer()
        val server = PublisherServer(local)
        val url: String = local.start()
    }

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val locator get() = SdkCore.getInstance().locator
    /**
     * Holds a `UserInfo` per success and a message string per failure, or an empty string when the
     * error has no message.
     */
    private val results = mutableListOf<Any>()
    private val loginListener = object : LoginListener {
        override fun onSuccess(userInfo: UserInfo) { results.add(userInfo) }
        override fun onFail(error: Error) { results.add(error.message ?: "") }
    }

    @Before
    fun setUp() {
        // Set ahead of `SdkCore.init`, so any read of this setting during init already finds the
        // local server.
        System.setProperty("vgsdk.api.url", url)
        SdkCore.init(app)
        // Expected rows, traced: priority 1 forms the first row, ordered by `order`, giving GGID
        // (1) then ZINGID (2); priority 2 forms the second row with GUEST alone.
        val channel = LoginChannel("c", listOf(
            ItemData(priority = 2, order = 1, loginType = LoginType.GUEST),
            ItemData(priority = 1, order = 2, loginType = LoginType.ZINGID),
            ItemData(priority = 1, order = 1, loginType = LoginType.GGID)))
        locator.gameConfig.set(GameConfig(bootInfo = BootInfo(loginChannel = channel)))
        locator.userConfig.set(UserConfig())
    }

    /** Runs the main looper until [done], while the use cases answer on their own threads. */
    private fun waitFor(done: () -> Boolean) {
        // A ten-second wall-clock budget; each pass runs queued main-thread work, then sleeps 20
        // ms so background threads can post.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // One last idle after the loop, so work posted during the final sleep still runs before
        // `done` is checked for the assertion.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("timed out", done())
    }

    private fun startNext(): SdkActivity {
        // `nextStartedActivity` removes the intent it returns, so each call consumes one start.
        val intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(SdkActivity::class.java, intent).setup().get()
    }

    /** A click after the last one's debounce window. */
    private fun click(view: android.view.View) {
        // Moving the looper clock two seconds ahead also runs any delayed main-thread tasks that
        // fall due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        view.performClick()
    }

    /**
     * Null when no dialog has been shown or the latest one is not an `AlertDialog`.
     */
    private fun dialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    @Test
    fun loginShowsOneButtonPerChannelAndAChoiceGoesToTheAuthPlatform() {
        SdkActivity.openLogin(app, loginListener)
        val activity = startNext()
        // Two rows, from the three channel items set in `setUp`.
        waitFor { activity.findViewById<LinearLayout?>(R.id.lltContent)?.childCount == 2 }
        val rows = activity.findViewById<LinearLayout>(R.id.lltContent)!!
        val names = (0 until rows.childCount).map { r ->
            val row = rows.getChildAt(r) as LinearLayout
            (0 until row.childCount).map { (row.getChildAt(it) as LoginButton).loginType }
        }
        assertEquals(listOf(listOf(LoginType.GGID, LoginType.ZINGID), listOf(LoginType.GUEST)), names)

        // The GG sign-in goes through the auth platform, which opens the sign-in SDK's login page.
        click((rows.getChildAt(0) as LinearLayout).getChildAt(0))
        // `peek` leaves the intent in place so the next line can consume and check it.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("vn.com.quadeno.gg.ggsigninsdk.login.GgLoginAdapterActivity", shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(results.isEmpty())

        // Leaving with back ends the login as failed.
        @Suppress("DEPRECATION") activity.onBackPressed()
        // Back reaches `onFail`, so the single entry is a message string, not a `UserInfo`.
        waitFor { results.isNotEmpty() }
        assertEquals(app.getString(R.string.needLoginToUseFeatureMessage), results.single())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun policy13DenyRestartsAndAgreeCompletesTheLogin() {
        // the boot config comes from the stand-in, its policy-13 flag from the setting
        System.setProperty("vgsdk.boot.vn_policy_13", "true")
        // Replaces `setUp`'s config; the user placed next is the one the agree path must return.
        locator.gameConfig.set(GameConfig())
        val user = UserInfo().apply { userId = "u1"; loginType = LoginType.GUEST }
        locator.userConfig.set(UserConfig(userInfo = user))
        SdkActivity.openLogin(app, loginListener)
        val first = startNext()
        waitFor { dialog()?.isShowing == true }
        // The negative button must start the same activity again and finish this one without
        // calling the listener.
        dialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor { shadowOf(first).peekNextStartedActivity() != null }
        val restart = shadowOf(first).nextStartedActivity
        assertEquals(first.intent.component, restart.component)
        assertTrue(first.isFinishing)
        assertTrue(results.isEmpty())

        // The second activity is built from the restart intent, so it carries whatever extras the
        // first passed on.
        val second = Robolectric.buildActivity(SdkActivity::class.java, restart).setup().get()
        waitFor { dialog()?.isShowing == true && dialog() !== null }
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { results.isNotEmpty() }
        // A single `UserInfo` whose id matches the user put in `userConfig` above.
        assertEquals("u1", (results.single() as UserInfo).userId)
        assertTrue(second.isFinishing)
    }

    @Test
    fun guestRecoveryValidatesTheFormAndShowsTheServersAnswer() {
        SdkActivity.openRecoveryGuest(app, loginListener)
        val activity = startNext()
        shadowOf(Looper.getMainLooper()).idle()
        val agree = activity.findViewById<Button>(R.id.btnAgree)!!
        // Agree stays disabled until both email and password hold text.
        assertFalse(agree.isEnabled)
        activity.findViewById<android.widget.EditText>(R.id.txtEmail)!!.setText("guest@example.com")
        assertFalse(agree.isEnabled)
        activity.findViewById<android.widget.EditText>(R.id.txtPassword)!!.setText("Secret123")
        assertTrue(agree.isEnabled)

        click(agree)
        waitFor { dialog()?.isShowing == true }
        // The server knows no such guest: its refusal is shown, and closing it brings the form back.
        assertTrue(shadowOf(dialog()).message.isNotEmpty())
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.findViewById<android.view.View>(R.id.txtEmail)!!.isShown)

        // Back leaves with "is_back": no user.
        click(activity.findViewById<Button>(R.id.btnBack)!!)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        // Leaving through back calls neither `onSuccess` nor `onFail`.
        assertTrue(results.isEmpty())
    }

    @Test
    fun guestRecoveryScreenComesBackWhenTheActivityIsRecreated() {
        SdkActivity.openRecoveryGuest(app, loginListener)
        // The controller is kept, because `recreate()` on it replaces the activity that `get()`
        // returns.
        val controller = Robolectric.buildActivity(SdkActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        shadowOf(Looper.getMainLooper()).idle()
        // e.g. a language or density change: the restored screen goes back into the new activity's container
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(controller.get().findViewById<android.view.View>(R.id.txtEmail)!!.isShown)
    }

    @Test
    fun webPageLoadsNavigatesAndClosesWithItsEvent() {
        val events = mutableListOf<String>()
        val listener = object : ShowPageListener {
            override fun onShow(success: Boolean) { events.add("show $success") }
            override fun onClose() { events.add("close") }
        }
        SdkActivity.openWebView(app, "https://example.com/page", listener)
        val activity = startNext()
        shadowOf(Looper.getMainLooper()).idle()
        val web = activity.findViewById<android.webkit.WebView>(R.id.webview)!!
        // Only the URL handed to `openWebView` was loaded.
        assertEquals("https://example.com/page", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)

        // With no history, back and next do nothing; refresh reloads.
        click(activity.findViewById<android.view.View>(R.id.rltBack)!!)
        click(activity.findViewById<android.view.View>(R.id.rltNext)!!)
        click(activity.findViewById<android.view.View>(R.id.rltRefresh)!!)
        // A sum of zero proves that neither back nor forward ran.
        assertEquals(0, shadowOf(web).goBackInvocations + shadowOf(web).goForwardInvocations)
        assertEquals(1, shadowOf(web).reloadInvocations)
        click(activity.findViewById<android.view.View>(R.id.imgClose)!!)
        shadowOf(Looper.getMainLooper()).idle()
        // `onShow(true)` comes on load and `onClose` on the close click, in that order, each once.
        assertEquals(listOf("show true", "close"), events)
        assertTrue(activity.isFinishing)

        // A blank url closes at once.
        SdkActivity.openWebView(app, " ", listener)
        // Built from the second `openWebView`'s intent; the first one was already consumed.
        val blank = startNext()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(blank.isFinishing)
    }

    @Test
    fun inboxFromItsButtonShowsTheCategoriesAndOpeningAMessageLowersTheUnreadCount() {
        // User `u1` must match the owner of the messages added next, or the inbox would be empty.
        locator.userConfig.set(UserConfig(userInfo = UserInfo().apply { userId = "u1" }))
        server.addInboxMessage("u1", "news", "Cup final", "Tonight")
        server.addInboxMessage("u1", "events", "Double rewards", "All weekend")
        // A plain host activity, since the button is attached to whatever activity is passed in.
        val host = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        SdkActivity.showInboxButton(host)
        shadowOf(Looper.getMainLooper()).idle()
        click(SdkActivity.inboxButton!!.rootView)
        // The inbox is started from the host's shadow, not the application's, because the host
        // activity started it.
        val activity = Robolectric.buildActivity(SdkActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // `single()` fails if the activity holds anything but the one inbox fragment.
        val screen = activity.supportFragmentManager.fragments.single() as AppInboxFragment
        val tabs = activity.findViewById<LinearLayout>(R.id.tabLayout)!!
        val title = activity.findViewById<android.widget.TextView>(R.id.title)!!
        // the first category's messages; the other category's tab shows its own
        waitFor { tabs.childCount == 2 && screen.adapter.items.singleOrNull()?.q()?.title == "Cup final" && title.text == "Inbox (2 unread)" }
        // The second tab switches the list to the other category's message.
        click(tabs.getChildAt(1))
        waitFor { screen.adapter.items.singleOrNull()?.q()?.title == "Double rewards" }
        // Opens the message directly through the fragment, bypassing a view click.
        screen.onItemClick(screen.adapter.items.single())
        // Opening one of the two unread messages lowers the count from 2 to 1.
        waitFor { title.text == "Inbox (1 unread)" }
        click(activity.findViewById<Button>(R.id.btnClose)!!)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        SdkActivity.hideInboxButton()
        // After `hideInboxButton`, the static reference is cleared.
        assertNull(SdkActivity.inboxButton)
    }

    @Test
    fun buttonRowsFollowPriorityThenOrder() {
        // Built with no activity, so it reads the channel that `setUp` placed in
        // `locator.gameConfig`.
        val rows = LoginViewModel().getButtonRows()
        assertEquals(listOf(listOf(LoginType.GGID, LoginType.ZINGID), listOf(LoginType.GUEST)), rows.map { r -> r.map { it.loginType } })
    }
}
