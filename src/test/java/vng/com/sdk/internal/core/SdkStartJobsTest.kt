/*
 * Runs the background jobs the core starts against local host servers whose URLs reach the SDK
 * through system properties: boot, install tracking, and the in-app message bootstrap after login.
 * One LocalServer is started for the whole class, and the publisher and sign-in services sit on
 * top of it. tearDown clears the properties after each test. The jobs run asynchronously, so each
 * test polls with await, which keeps idling the main looper. Tests then check the requests the
 * publisher server recorded, the Apollo tracking error reports, or the install lines in the log.
 */
package vng.com.sdk.internal.core

import android.app.Activity
import android.os.Looper
import android.app.AlertDialog
import android.content.DialogInterface
import com.google.firebase.FirebaseApp
import host.IamSocketServer
import host.LocalServer
import host.PublisherServer
import host.SignInService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import vng.com.sdk.PASS
import vng.com.sdk.VGSDKAppInbox
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.core.interfaces.InitListener
import vng.com.sdk.core.interfaces.LoginListener
import vng.com.sdk.core.interfaces.VGSDKInAppMessageDeepLinkListener
import vng.com.sdk.internal.core.data.models.BootInfo
import vng.com.sdk.internal.core.data.models.GameConfig
import vng.com.sdk.internal.core.data.models.GameInfo
import vng.com.sdk.internal.core.data.models.UserConfig
import vng.com.sdk.internal.core.enums.LoginType

/** The jobs the core starts (PASS.init starts the core): install tracking and, on login, the in-app message bootstrap. */
@RunWith(RobolectricTestRunner::class)
class SdkStartJobsTest {
    /**
     * The companion is shared by every test, so recorded requests and loginChannels build up
     * across tests; some tests therefore compare against a count taken first.
     */
    companion object {
        private val local = LocalServer()
        val server = PublisherServer(local)
        private val signIn = SignInService(local)
        /**
         * start runs once, when the companion is first used, and returns the base URL the tests
         * hand to the SDK.
         */
        val url: String = local.start()
    }

    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Both callbacks set this flag, so a test can wait for init to end whether it succeeded or
     * failed.
     */
    private var initEnded = false
    private val initListener = object : InitListener {
        override fun onComplete() { initEnded = true }
        override fun onFail(code: Int, message: String) { initEnded = true }
    }

    /**
     * System properties are process-wide, so clearing them keeps one test's URLs from reaching the
     * next.
     */
    @After
    fun tearDown() {
        System.clearProperty("vgsdk.api.url")
        System.clearProperty("gg.service.url")
        System.clearProperty("vgsdk.iam.socket.url")
    }

    /**
     * Polls until done is true or the time runs out; for example, 10 seconds sets end to now plus
     * 10000 ms. Each round idles the main looper so posted work runs, then sleeps 20 ms, and the
     * final assert fails the test on timeout.
     */
    private fun await(seconds: Int, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(done())
    }

    /** The in-app message errors the Apollo tracking service received, with [code]. */
    private fun reports(code: String) = server.received("apollo/tracking").flatMap { it.getAsJsonArray("logs") }
        .map { it.asJsonObject }.filter { it.get("event").asString == "error_data" }
        .map { it.getAsJsonObject("data").getAsJsonObject("error_data") }.filter { it.get("error_code").asString == code }

    /**
     * An install report is recognised by a log message that contains "EventName: install" followed
     * by a newline.
     */
    private fun installEvents() = ShadowLog.getLogs().filter { it.msg?.contains("EventName: install\n") == true }

    @Test
    fun initBootsTheSdkForTheGameOfTheManifest() {
        System.setProperty("vgsdk.api.url", url)
        // With only GUEST listed, the boot answer holds a single login item.
        server.loginChannels.add("GUEST")
        var completed = false
        PASS.init(activity, arrayListOf(), object : InitListener {
            override fun onComplete() { completed = true }
            override fun onFail(code: Int, message: String) = Unit
        })
        await(10) { completed }
        // the server names the channel after the game id the request carried
        val channel = SdkCore.getInstance().locator.gameConfig.currentValue()?.bootInfo?.loginChannel
        assertEquals("totalfootball", channel?.id)
        assertEquals(LoginType.GUEST, channel?.items?.single()?.loginType)
    }

    @Test
    fun theInstallIsReportedOnceWithItsInstallationId() {
        PASS.init(activity, arrayListOf(), initListener)
        val store = SdkCore.getInstance().installStore
        // Waits for both the store's reported flag and the logged event.
        await(10) { store.isReported && installEvents().isNotEmpty() }
        // single fails if more than one install event was logged, and the message must carry the
        // store's installation id.
        assertTrue(installEvents().single().msg.contains("installation: ${store.getInstallationId()}"))
        // the next start of the app (a new core and Firebase apps over the same preferences) reports nothing
        SdkCore::class.java.getDeclaredField("core").apply { isAccessible = true }.set(null, null)
        FirebaseApp::class.java.getDeclaredField("processApplication").apply { isAccessible = true }.set(null, null)
        PASS.init(activity, arrayListOf(), initListener)
        await(10) { initEnded }
        // The extra 500 ms leaves room for a late install report before the count.
        Thread.sleep(500)
        // Only one install event is allowed across both starts.
        assertEquals(1, installEvents().size)
    }

    @Test
    fun aLoginBootstrapsInAppMessagesAndReportsEachFailedAttemptUntilTheCap() {
        System.setProperty("vgsdk.api.url", url)
        System.setProperty("gg.service.url", url)
        // Registers session s1 for user u1 with the sign-in service.
        signIn.issued("s1", "u1")
        // The locator is filled in directly instead of through boot, with the app inbox turned on
        // in the boot info.
        val core = SdkCore.init(activity)
        core.locator.gameInfo = GameInfo(gameId = "g1", gameCode = "TF", clientKey = "k1")
        core.locator.userConfig.set(UserConfig(userInfo = UserInfo().apply { userId = "u1"; sessionId = "s1" }))
        core.locator.gameConfig.set(GameConfig(bootInfo = BootInfo(isEnableAppInbox = true)))
        // The server is shared, so discovery calls are counted from this snapshot.
        val discoveries = server.received("apollo/discovery").size
        PASS.autoLogin(object : LoginListener {
            override fun onSuccess(userInfo: UserInfo) = Unit
            override fun onFail(error: Error) = Unit
        })
        // the socket the discovery names cannot be reached: three attempts (2 s, then 8 s apart), each reported
        val reports = { reports("WS_CONNECTION_FAILED") }
        // The job has to finish and exactly three reports must arrive; 60 s leaves room for the
        // spaced retries.
        await(60) { core.activeJob?.isCompleted == true && reports().size == 3 }
        // Sorting makes the check independent of the order the reports arrived in.
        assertEquals(listOf(1L, 2L, 3L), reports().map { it.get("retry_count").asLong }.sorted())
        // Each attempt makes its own discovery request, so there are three more than the snapshot.
        assertEquals(discoveries + 3, server.received("apollo/discovery").size)
        // The client key from the game info also reaches Telemetry.
        assertEquals("k1", vng.com.sdk.internal.core.helper.Telemetry.clientKey)
    }

    @Test
    fun aLoginsInAppMessageShowsItsDialogWhoseOkHandsTheDeepLinkToTheGameAndTheAckReachesTheServer() {
        val iam = IamSocketServer(server::socketUser)
        // Queues message m1 for user u1 with a title, a body and a deep link.
        iam.put("u1", "m1", "Double rewards", "All weekend", "tf://page/event")
        // start returns the socket URL that the SDK reads from this property.
        System.setProperty("vgsdk.iam.socket.url", iam.start())
        System.setProperty("vgsdk.api.url", url)
        System.setProperty("gg.service.url", url)
        signIn.issued("s1", "u1")
        val links = mutableListOf<String>()
        VGSDKAppInbox.setInAppMessageDeepLinkListener(object : VGSDKInAppMessageDeepLinkListener {
            override fun onDeepLink(deepLink: String) { links.add(deepLink) }
        })
        val core = SdkCore.init(activity)
        core.locator.gameInfo = GameInfo(gameId = "g1", gameCode = "TF", clientKey = "k1")
        val user = UserInfo().apply { userId = "u1"; sessionId = "s1" }
        core.locator.userConfig.set(UserConfig(userInfo = user))
        core.locator.gameConfig.set(GameConfig(bootInfo = BootInfo(isEnableAppInbox = true)))
        // Calls the login hook directly instead of going through autoLogin.
        core.locator.onLoginSuccess(user, true)
        // Waits until the dialog is showing and the server has received an acknowledgement.
        await(20) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true && iam.acks.isNotEmpty() }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the click's posted work before the deep link is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("tf://page/event"), links)
        // The acknowledgement is a JSON body holding only the message id.
        assertEquals("{\"msgId\":\"m1\"}", iam.acks.single())
        // Cancelling the job stops it from running past the test.
        core.activeJob?.cancel()
    }

    @Test
    fun aBootstrapForAUserNoLongerSignedInEndsAfterOneReportedAttempt() {
        System.setProperty("vgsdk.api.url", url)
        val core = SdkCore.init(activity)
        core.locator.gameInfo = GameInfo(gameId = "g1", gameCode = "TF", clientKey = "k1")
        // The stored user u2 is not the u1 that logs in below, and no gg service URL is set.
        core.locator.userConfig.set(UserConfig(userInfo = UserInfo().apply { userId = "u2"; sessionId = "s2" }))
        core.locator.gameConfig.set(GameConfig(bootInfo = BootInfo(isEnableAppInbox = true)))
        val discoveries = server.received("apollo/discovery").size
        core.locator.onLoginSuccess(UserInfo().apply { userId = "u1"; sessionId = "s1" }, true)
        await(20) { core.activeJob?.isCompleted == true && reports("NOCODE").isNotEmpty() }
        // Waiting 2.5 s goes past the 2 s gap before a second attempt, so a retry would show up.
        Thread.sleep(2500)
        assertEquals(listOf(1L), reports("NOCODE").map { it.get("retry_count").asLong })
        // No discovery request is made in this case.
        assertEquals(discoveries, server.received("apollo/discovery").size)
    }
}
