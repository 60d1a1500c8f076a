/*
 * Runs the sign-in SDK end to end against a local HTTP server started once for the class. It
 * covers guest accounts, profiles, token refresh and validation, provider and web-page logins, the
 * core SDK's use cases, logout, crash-reporting setup and batched analytics. Each SDK call reports
 * to a fresh Outcome, and the test blocks in its await, which idles the main looper and polls for
 * up to 10 seconds. The service address reaches the SDK through the gg.service.url property; the
 * one test that clears it sets it back in a finally block. Before each test a fixed Android ID is
 * set and the SDK is initialised with a default configuration.
 */
package vn.com.quadeno.gg.ggsigninsdk

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore
import com.google.firebase.crashlytics.internal.common.PassFirebaseCrashlytics
import host.LocalServer
import host.RemoteConfigServer
import host.SignInService
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vn.com.quadeno.gg.ggsigninsdk.analytics.GgAnalytics
import vn.com.quadeno.gg.ggsigninsdk.api.model.AccessTokenValidationResult
import vn.com.quadeno.gg.ggsigninsdk.api.model.AuthenticationResult
import vn.com.quadeno.gg.ggsigninsdk.api.model.Profile
import vn.com.quadeno.gg.ggsigninsdk.api.open.listener.GetProfileListener
import vn.com.quadeno.gg.ggsigninsdk.login.GgCustomTabActivity
import vn.com.quadeno.gg.ggsigninsdk.login.GgLoginAdapterActivity
import vn.com.quadeno.gg.ggsigninsdk.qos.QosLogger
import vn.com.quadeno.gg.ggsigninsdk.social.SocialAuthProvider
import vn.com.quadeno.gg.ggsigninsdk.social.SocialLoginAdapterActivity
import vng.com.sdk.PASS
import vng.com.sdk.core.data.models.SocialUserInfo
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.data.models.BootInfo
import vng.com.sdk.internal.core.data.models.ErrorDetail
import vng.com.sdk.internal.core.data.models.GameConfig
import vng.com.sdk.internal.core.data.models.ItemData
import vng.com.sdk.internal.core.data.models.LoginChannel
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.CreateUserFromSocialUseCase
import vng.com.sdk.internal.core.domain.usecases.EmailForgotPasswordUseCase
import vng.com.sdk.internal.core.domain.usecases.UpdateUserFromSocialUseCase
import vng.com.sdk.internal.core.domain.usecases.interfaces.CreateUserFromSocialUseCaseParam
import vng.com.sdk.internal.core.domain.usecases.interfaces.EmailForgotPasswordUseCaseParam
import vng.com.sdk.internal.core.domain.usecases.interfaces.UpdateUserFromSocialUseCaseParam
import vng.com.sdk.internal.core.enums.ErrorCode
import vng.com.sdk.internal.core.enums.ErrorCodeType
import vng.com.sdk.internal.core.enums.LoginType
import vng.com.sdk.internal.core.helper.extensions.await
import vng.com.sdk.internal.core.ui.fragments.login.main.LoginViewModel

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GgSignInSDKTest {

    /** Records the one outcome of a sign-in: the tokens, or "code: message". */
    private class Outcome : OAuthCompleteListener, GetProfileListener, CheckAccessTokenListener {
        /**
         * Volatile, so a value written from another thread is seen by the polling await. Null
         * means there is no outcome yet.
         */
        @Volatile var value: Any? = null
        /**
         * An error is stored as one string: code invalid_token with message Unknown token becomes
         * "invalid_token: Unknown token", and tests compare it whole.
         */
        override fun onError(errorCode: String, message: String) { value = "$errorCode: $message" }
        override fun onSuccess(result: AuthenticationResult) { value = result }
        override fun onSuccess(profile: Profile) { value = profile }
        override fun onSuccess(result: AccessTokenValidationResult) { value = result }
        /**
         * T is reified, so the type check happens at run time. The method waits for any value and
         * then fails, showing that value, if it is not a T, for example an error string where an
         * AuthenticationResult was expected.
         */
        inline fun <reified T> await(): T { await { value != null }; assertTrue("$value", value is T); return value as T }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * This key list is passed to every sign-in call in these tests.
     */
    private val keys = arrayOf("profile.userid")

    @Before
    fun start() {
        // The Android ID is fixed before initialize, so every test signs in as the same device.
        // The repeated guest sign-in below relies on this.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        GgSignInSDK.initialize(app)
        GgSignInSDK.setConfiguration(GgConfiguration())
    }

    @Test
    fun guestSignInCreatesAnAccountForTheDeviceAndReadsItsProfile() {
        // A guest account's user ID starts with guest-, and its token pair then reads back a guest
        // profile with the same ID.
        val created = Outcome().also { GgSignInSDK.createGuest(keys, GuestAuthConfiguration(), it) }.await<AuthenticationResult>()
        assertTrue(created.userId!!.startsWith("guest-"))
        val profile = Outcome().also { GgSignInSDK.getProfile(created.tokenType!!, created.accessToken!!, it) }.await<Profile>()
        assertEquals(created.userId, profile.userId)
        assertEquals(true, profile.isGuest)
        // the same device signs in to the same guest account again
        val again = Outcome().also { GgSignInSDK.authenticateGuestAccount(keys, GuestAuthConfiguration(), it) }.await<AuthenticationResult>()
        assertEquals(created.userId, again.userId)
        // a token the service never issued is refused
        assertEquals("invalid_token: Unknown token", Outcome().also { GgSignInSDK.getProfile("Bearer", "forged", it) }.await<String>())
        // with no service set (the asset's value is empty) nothing is asked and the sign-in fails
        System.clearProperty("gg.service.url")
        // The finally block restores the address even if the assertion fails, because later tests
        // share the property.
        try {
            assertEquals("service_unavailable: No sign-in service is set",
                Outcome().also { GgSignInSDK.createGuest(keys, GuestAuthConfiguration(), it) }.await<String>())
        } finally {
            System.setProperty("gg.service.url", base)
        }
    }

    @Test
    fun refusedProviderSignInEndsInAnError() {
        // Both providers end the same way here: creating the adapter activity from the intent the
        // SDK started is enough for it to report login_failed and finish.
        for (provider in listOf(SocialAuthProvider.facebook(listOf("public_profile")), SocialAuthProvider.google(listOf("email")))) {
            val outcome = Outcome()
            GgSignInSDK.authenticate(provider, keys, ProviderAuthConfiguration(), outcome)
            // nextStartedActivity removes the intent it returns, so each loop pass sees only the
            // intent its own authenticate call started.
            val started = shadowOf(app).nextStartedActivity
            assertEquals(SocialLoginAdapterActivity::class.java.name, started.component!!.className)
            val activity = Robolectric.buildActivity(SocialLoginAdapterActivity::class.java, started).create().get()
            assertTrue(outcome.await<String>().startsWith("login_failed: "))
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun tokenRefreshKeepsTheAccountAndRetiresTheOldToken() {
        val first = Outcome().also { GgSignInSDK.createGuest(keys, GuestAuthConfiguration(), it) }.await<AuthenticationResult>()
        // A refresh keeps the user ID but issues a new access token. The new token validates as
        // active, while a token the service never issued validates as inactive.
        val refreshed = Outcome().also { GgSDKOpenApi.refreshToken(first.refreshToken!!, it) }.await<AuthenticationResult>()
        assertEquals(first.userId, refreshed.userId)
        assertNotEquals(first.accessToken, refreshed.accessToken)
        assertEquals(true, Outcome().also { GgSDKOpenApi.validateAccessToken(refreshed.accessToken!!, it) }.await<AccessTokenValidationResult>().active)
        assertEquals(false, Outcome().also { GgSDKOpenApi.validateAccessToken("forged", it) }.await<AccessTokenValidationResult>().active)
        // Using the first refresh token a second time is refused, because the refresh retired it.
        assertEquals("invalid_grant: Unknown refresh_token", Outcome().also { GgSDKOpenApi.refreshToken(first.refreshToken!!, it) }.await<String>())
    }

    /**
     * Each loginPage call runs a whole login and returns its outcome string. follow reads the
     * Location header of the service's page without following it, so the first redirect is exactly
     * what that page would send the browser.
     */
    @Test
    fun loginPageResultIsTakenOnlyWithTheStateItWasOpenedWith() {
        // the service's own page answers through the redirect: its refusal reaches the caller
        assertEquals("access_denied: access_denied", loginPage { url -> Uri.parse(follow(url)) })
        // a code that comes back with another state is not used
        assertEquals("invalid_state: Invalid state", loginPage { _ -> Uri.parse("$REDIRECT?code=c1&state=other") })
        // with the right state the code is exchanged; the service refuses a code it never issued
        assertEquals("invalid_grant: Unknown authorization_code",
            loginPage { url -> Uri.parse("$REDIRECT?code=c1&state=" + Uri.parse(url).getQueryParameter("state")) })
    }

    @Test
    fun withoutCustomTabsTheLoginPageOpensInAWebViewThatTakesTheRedirect() {
        val outcome = Outcome()
        GgSignInSDK.authenticate(keys, GGAuthConfiguration(), outcome)
        // The adapter opens the tab for a result. Answering with RESULT_CANCELED and
        // CUSTOM_TABS_NOT_SUPPORTED makes it fall back to its WebView once it is started and
        // resumed.
        val controller = Robolectric.buildActivity(GgLoginAdapterActivity::class.java, shadowOf(app).nextStartedActivity).create()
        val adapter = controller.get()
        val tab = shadowOf(adapter).nextStartedActivityForResult
        shadowOf(adapter).receiveResult(tab.intent, Activity.RESULT_CANCELED, Intent().putExtra("CUSTOM_TABS_NOT_SUPPORTED", true))
        controller.start().resume()
        // Idling lets the posted main-looper work run before the WebView is read.
        shadowOf(Looper.getMainLooper()).idle()
        val webView = adapter.findViewById<WebView>(vng.com.sdk.R.id.webView)!!
        val page = shadowOf(webView).lastLoadedUrl
        // The WebView loads the same URL the tab would have opened.
        assertEquals(tab.intent.getStringExtra("WEB_URL"), page)
        val state = Uri.parse(page).getQueryParameter("state")
        // A true return means the client handles the redirect itself. The code c3 is then
        // exchanged and refused as never issued rather than as invalid_state, which shows that the
        // state was accepted.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "$REDIRECT?code=c3&state=$state"))
        assertEquals("invalid_grant: Unknown authorization_code", outcome.await<String>())
    }

    @Test
    fun aRotatedLoginScreenKeepsWaitingForThePagesAnswer() {
        val outcome = Outcome()
        GgSignInSDK.authenticate(keys, GGAuthConfiguration(), outcome)
        val controller = Robolectric.buildActivity(GgLoginAdapterActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val tab = shadowOf(controller.get()).nextStartedActivityForResult
        // rotated while the tab is in front; then the tab turns out unsupported and the web view opens
        controller.recreate()
        // The tab's result is delivered to the recreated instance by request code, as the system
        // delivers results after a restart.
        shadowOf(controller.get()).callOnActivityResult(tab.requestCode, Activity.RESULT_CANCELED, Intent().putExtra("CUSTOM_TABS_NOT_SUPPORTED", true))
        controller.pause().resume()
        // rotated again while the page is shown
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        val webView = controller.get().findViewById<WebView>(vng.com.sdk.R.id.webView)!!
        // The state is taken from the page loaded after the second recreate, and a redirect
        // carrying it is still accepted.
        val state = Uri.parse(shadowOf(webView).lastLoadedUrl).getQueryParameter("state")
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "$REDIRECT?code=c4&state=$state"))
        assertEquals("invalid_grant: Unknown authorization_code", outcome.await<String>())
    }

    /** Runs the core's CreateUser use case for [loginType] in the background. */
    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    private fun createUser(core: SdkCore, loginType: LoginType) = GlobalScope.async(Dispatchers.IO) {
        core.get(CreateUserFromSocialUseCase::class.java)
            .execute(CreateUserFromSocialUseCaseParam(SocialUserInfo(loginType), core.locator.gameInfo)).last()
    }

    @Test
    fun theCoreSignsAGuestInThroughThePlatformAndKeepsTheAccountOnTheNextStart() {
        val core = SdkCore.init(app)
        // The created guest's session ID is its platform access token, and the same user is stored
        // as the current one in userConfig.
        val created = runBlocking { createUser(core, LoginType.GUEST).await() }
        val user = (created as Resource.ResourceSuccess<UserInfo>).data
        assertTrue(user.userId!!.startsWith("guest-"))
        assertEquals(LoginType.GUEST, user.loginType)
        assertEquals(user.ggAuthInfo!!.accessToken, user.sessionId)
        assertEquals(user, core.locator.userConfig.currentValue()!!.userInfo)
        // the next start updates the stored user: the same account with a new session
        val updated = runBlocking {
            core.get(UpdateUserFromSocialUseCase::class.java)
                .execute(UpdateUserFromSocialUseCaseParam(user, core.locator.gameInfo)).last()
        }
        val again = (updated as Resource.ResourceSuccess<UserInfo>).data
        assertEquals(user.userId, again.userId)
        assertNotEquals(user.sessionId, again.sessionId)
    }

    @Test
    fun aRefusedProviderLoginThroughTheCoreIsAnErrorAndACancelIsTheUsers() {
        val core = SdkCore.init(app)
        val result = createUser(core, LoginType.FACEBOOK)
        var started: Intent? = null
        // The loop polls until the background use case has started the provider activity. The
        // elvis keeps the first intent seen, because nextStartedActivity removes it on read.
        await { started = started ?: shadowOf(app).nextStartedActivity; started != null }
        // Creating the provider activity is enough for it to report the refusal to the waiting use
        // case.
        Robolectric.buildActivity(SocialLoginAdapterActivity::class.java, started).create()
        val error = runBlocking { result.await() } as Resource.ResourceError
        assertEquals("login_failed", error.errorDetail.errorCode)
        assertEquals("Facebook login failed. Please try again.", error.errorDetail.message)
        // The error factory maps the code cancel to USER_CANCEL, so a user's cancel is kept apart
        // from a failed login.
        assertEquals(ErrorCode.USER_CANCEL,
            ErrorDetail.ErrorDetailFactory.create("cancel", ErrorCodeType.GGID_TYPE, LoginType.GOOGLE, emptyArray()).code)
    }

    @Test
    fun logoutRevokesTheSessionAtTheService() {
        val core = SdkCore.init(app)
        val user = (runBlocking { createUser(core, LoginType.GUEST).await() } as Resource.ResourceSuccess<UserInfo>).data
        // The test waits until the service has recorded the user ID as revoked, then checks that
        // the old session validates as inactive and that no user is current.
        PASS.logout()
        await { signIn.revoked.contains(user.userId) }
        assertEquals(false, Outcome().also { GgSDKOpenApi.validateAccessToken(user.sessionId!!, it) }.await<AccessTokenValidationResult>().active)
        assertEquals(null, PASS.getCurrentUserInfo())
    }

    @Test
    fun theLoginFlowGivesTheLoginPageTheBootsChannelsAndALanguage() {
        val core = SdkCore.init(app)
        // With guest, GGID and FACEBOOK channels in the boot config, the page URL is expected to
        // list EMAIL,PHONE_NUMBER,FACEBOOK and to carry the language en.
        val channels = LoginChannel(items = listOf(ItemData(loginType = LoginType.GUEST), ItemData(loginType = LoginType.GGID), ItemData(loginType = LoginType.FACEBOOK)))
        core.locator.gameConfig.set(GameConfig(bootInfo = BootInfo(loginChannel = channels)))
        // login returns a flow. launchIn collects it in the background while the test polls for
        // the adapter intent it starts.
        LoginViewModel().login(LoginType.GGID).launchIn(GlobalScope)
        var started: Intent? = null
        await { started = started ?: shadowOf(app).nextStartedActivity; started != null }
        val adapter = Robolectric.buildActivity(GgLoginAdapterActivity::class.java, started).create().get()
        val page = Uri.parse(shadowOf(adapter).nextStartedActivityForResult.intent.getStringExtra("WEB_URL"))
        assertEquals("EMAIL,PHONE_NUMBER,FACEBOOK", page.getQueryParameter("methods"))
        assertEquals("en", page.getQueryParameter("lang"))
    }

    @Test
    fun crashReportingStartsWithTheCoreFromRemoteConfigAndReportsAUseCaseFailure() {
        // The crash app is built from these remote-config entries. The remote-config address is
        // set only for this test and cleared in the finally block.
        remoteConfig.entries.putAll(mapOf("pass_crash_appId" to "1:2:android:3", "pass_crash_projectId" to "crash", "pass_crash_apiKey" to "key"))
        System.setProperty("firebase.remoteconfig.url", base)
        try {
            val core = SdkCore.init(app) // the registrar builds the crash app from the fetched values
            runBlocking { core.locator.userConfig.await() }
            // Crash reporting counts as started once the shared Crashlytics instance has a core.
            await { PassFirebaseCrashlytics.instance.core != null }
            runBlocking { // a blank email fails the use case's request validation
                core.get(EmailForgotPasswordUseCase::class.java).execute(EmailForgotPasswordUseCaseParam(core.locator.gameInfo, " ")).last()
            }
        } finally {
            System.clearProperty("firebase.remoteconfig.url")
        }
        // The last recorded report carries the PASSSDK prefix with user and game IDs, plus the
        // validation exception's text.
        val report = CrashlyticsCore.reports().last()
        assertTrue(report, report.startsWith("PASSSDK {userID=") && report.contains("gameID=") && report.contains("RequestValidationException: email"))
    }

    @Test
    fun crashReportingStartsWhenRemoteConfigCannotBeReached() {
        // The shared core is cleared first, so the wait below proves that this init set it and not
        // an earlier test.
        PassFirebaseCrashlytics.instance.core = null
        SdkCore.init(app) // no Remote Config service is set, so the fetch fails
        await { PassFirebaseCrashlytics.instance.core != null }
    }

    /** Opens the login pages and returns the outcome of the redirect that [redirect] makes of the page's URL. */
    private fun loginPage(redirect: (String) -> Uri): String {
        // Opens the login with the GOOGLE auth method. The deep link made by redirect is handed to
        // GgCustomTabActivity as a browser would hand it, and that activity's result code and
        // intent are passed back to the adapter as the tab's result.
        val outcome = Outcome()
        GgSignInSDK.authenticate(keys, GGAuthConfiguration().apply { setAuthMethod(AuthMethod.GOOGLE) }, outcome)
        val adapter = Robolectric.buildActivity(GgLoginAdapterActivity::class.java, shadowOf(app).nextStartedActivity).create().get()
        val tab = shadowOf(adapter).nextStartedActivityForResult
        val url = tab.intent.getStringExtra("WEB_URL")!!
        val deepLink = Intent(Intent.ACTION_VIEW, redirect(url))
        val tabActivity = Robolectric.buildActivity(GgCustomTabActivity::class.java, deepLink).create().get()
        shadowOf(adapter).receiveResult(tab.intent, shadowOf(tabActivity).resultCode, shadowOf(tabActivity).resultIntent)
        // await's type is inferred as String from the return type, so an outcome that is not an
        // error fails the type check.
        return outcome.await()
    }

    @Test
    fun analyticsAndQosEventsReachTheServiceInBatches() {
        GgAnalytics.startNewSession(mapOf("source" to "test"))
        // Of these 24 events, each value holds a newline, which comes back removed in the second
        // batch as "ab".
        repeat(24) { GgAnalytics.logEvent("01.000.$it", mapOf("line" to "a\nb")) }
        QosLogger.logEvent("qos_test", "p")
        await { signIn.batches["/api/v1/event/push"]?.size == 1 }
        // the 20th queued event sends a full batch at once; the rest and the QoS event wait for their timers
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // The filter keeps only the QoS event logged here.
        val qos = { signIn.batches["/api/v1/qos/push"].orEmpty().flatten().filter { it.contains("\"event_id\":\"qos_test\"") } }
        await { signIn.batches["/api/v1/event/push"]?.size == 2 && qos().isNotEmpty() }
        val analytics = signIn.batches["/api/v1/event/push"]!!
        // (the first batch also carries what the SDK logged before)
        assertEquals(20, analytics[0].size)
        assertEquals(24, analytics.flatten().count { it.contains("\"event_id\":\"01.000.") })
        assertTrue(analytics[0][0].contains("\"event_id\":\"00.000.000\""))
        assertTrue(analytics[1][0].contains("\"line\":\"ab\""))
        // The QoS event carries the tracking session ID started at the top of the test.
        assertTrue(qos().single().contains(GgAnalytics.trackingSessionId))
    }

    companion object {
        /**
         * Redirects back to the app are addressed to this URI, and tests build them on it by hand.
         */
        private const val REDIRECT = "com.vnggames.totalfootball.ggsignin://oauth"
        /**
         * One server serves the class; the sign-in service and remote-config handlers both
         * register on it.
         */
        private val server = LocalServer()
        private val signIn = SignInService(server)
        private val remoteConfig = RemoteConfigServer(server)
        private lateinit var base: String

        @BeforeClass @JvmStatic
        fun startServer() {
            // start returns the base URL, which is kept both for the property and for restoring it
            // later.
            base = server.start()
            System.setProperty("gg.service.url", base)
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            server.stop()
            System.clearProperty("gg.service.url")
        }

        /**
         * Polls done for up to 10 s, idling the main looper between checks so posted callbacks
         * run. It then asserts once more, so a timeout fails the test.
         */
        fun await(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!done() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            assertTrue(done())
        }

        /** The address the page at [url] sends the browser to. */
        fun follow(url: String): String {
            val connection = URL(url).openConnection() as HttpURLConnection
            // Redirects are not followed, so the Location header of the first response can be
            // read; getHeaderField sends the request.
            connection.instanceFollowRedirects = false
            return connection.getHeaderField("Location").also { connection.disconnect() }
        }
    }
}
