/*
 * Runs the core SDK's use cases and executors against a publisher server and a sign-in service
 * registered on one local server. Use cases are looked up by name through SdkCore.get. Before each
 * test the API and sign-in addresses are set as properties, session s1 is registered for user u1,
 * and the core gets a fixed game, that user and an empty game config. Most checks use job, which
 * runs a refused parameter and then a good one. Server-side effects are read from the requests the
 * server recorded for each endpoint.
 */
package vng.com.sdk.internal.core

import android.app.Application
import android.os.Looper
import android.os.Parcel
import host.LocalServer
import host.PublisherServer
import host.SignInService
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.internal.core.data.entities.LogSource
import vng.com.sdk.internal.core.data.entities.LogStatus
import vng.com.sdk.internal.core.data.models.*
import vng.com.sdk.internal.core.domain.local.SdkLogDao
import vng.com.sdk.internal.core.domain.remote.responses.ConfigTimeResponse
import vng.com.sdk.internal.core.domain.remote.executors.CountryExecutor
import vng.com.sdk.internal.core.domain.remote.executors.MessageCountExecutor
import vng.com.sdk.internal.core.domain.remote.executors.SendLogExecutor
import vng.com.sdk.internal.core.domain.requests.*
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.interfaces.*
import vng.com.sdk.internal.core.enums.ErrorCode
import vng.com.sdk.internal.core.enums.SecureAccountKind

/** Each use case of the publisher SDK against the servers' stand-in: one good request, one it refuses. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PublisherRemoteTest {
    companion object {
        /**
         * The local server starts when the companion is first used, and its URL serves as both
         * service addresses.
         */
        private val local = LocalServer()
        val server = PublisherServer(local)
        private val signIn = SignInService(local)
        val url: String = local.start()
    }

    private lateinit var core: SdkCore
    private val game = GameInfo(gameId = "g1", gameCode = "TF")
    private val user = UserInfo().apply { userId = "u1"; sessionId = "s1" }

    @Before
    fun setUp() {
        // vgsdk.api.url is set again before every test because envelopesMapOntoResources clears
        // it.
        System.setProperty("vgsdk.api.url", url)
        // the user's session is one the sign-in service issued, so in-app messages need no refresh
        System.setProperty("gg.service.url", url)
        signIn.issued("s1", "u1")
        core = SdkCore.init(RuntimeEnvironment.getApplication())
        core.locator.gameInfo = game
        // The game, user and config are set directly, so use cases run as a signed-in user without
        // a login flow.
        core.locator.userConfig.set(UserConfig(userInfo = user))
        core.locator.gameConfig.set(GameConfig())
    }

    @After
    fun tearDown() {
        System.clearProperty("gg.service.url")
    }

    @Suppress("UNCHECKED_CAST")
    private fun <O> run(useCase: String, param: Any?): Resource<O> = runBlocking {
        val built = core.get(Class.forName("vng.com.sdk.internal.core.domain.usecases.$useCase")) as CoreUseCase<Any?, *, O>
        withTimeout(30_000) { built.execute(param).last() }
    }

    /**
     * Runs [refused] (the server's refusal must come back as [refusedAs] with its message) then [good] (must
     * succeed, [check] on its data).
     */
    private fun <O> job(
        useCase: String, good: Any?, refused: Any?,
        refusedAs: Class<*> = Resource.ErrorResource::class.java, check: (O) -> Boolean
    ) {
        // The refused run must be an instance of refusedAs, ErrorResource by default, and must
        // carry a non-blank message. The good run must succeed and pass check.
        val no = run<O>(useCase, refused)
        assertTrue("$useCase refused: $no", refusedAs.isInstance(no) && (no as Resource.Failed<*>).error.message.isNotBlank())
        val yes = run<O>(useCase, good)
        assertTrue("$useCase: $yes", yes is Resource.ResourceSuccess<O> && check(yes.data))
    }

    private fun translate(text: String, type: TranslationType) = TranslateUseCaseParam(TranslateRequest(
        TranslateRequest.TranslationInfo("vi", text), TranslateRequest.TranslationConfiguration(type, false), "r1"))

    @Test
    fun eachUseCaseRunsAgainstTheServers() {
        // A boot without game_id comes back as CancelledResource rather than an error. A good
        // boot's login channel ID echoes g1.
        job<BootInfo>("BootUseCase", BootInfoUseCaseParam(requestParams = mapOf("game_id" to "g1")),
            BootInfoUseCaseParam(requestParams = emptyMap()), Resource.CancelledResource::class.java) { it.loginChannel?.id == "g1" }
        // A user without an ID is refused, and a good submission answers with the user ID.
        job<String>("SubmitTrackingUseCase", SubmitTrackingUseCaseParam(user, game),
            SubmitTrackingUseCaseParam(UserInfo(), game)) { it == "u1" }
        // The send-log answer is compared with the number of send-log requests the server has
        // recorded.
        job<String>("SendLogUseCase", SendLogUseCaseParam(LogOpenAppRequest(game)),
            SendLogUseCaseParam(LogOpenAppRequest(GameInfo()))) { it == server.received("send-log").size.toString() }
        // Discovery without a session is refused. A good discovery's token maps back to u1 on the
        // server's socket side, and the server list is this local server.
        job<ApolloDiscoveryData>("ApolloDiscoveryUseCase", ApolloDiscoveryUseCaseParam(user),
            ApolloDiscoveryUseCaseParam(UserInfo().apply { userId = "u1" })) { server.socketUser(it.token) == "u1" && it.servers == listOf(url) }
        // An empty tracking list is refused; a one-item list answers 1.
        job<String>("ApolloTrackingUseCase", ApolloTrackingUseCaseParam(listOf(ApolloTrackingSchemaRequest("open"))),
            ApolloTrackingUseCaseParam(emptyList())) { it == "1" }
        // Empty text is refused for both FREE and PRIVATE, and a good translation comes back
        // prefixed with [vi].
        job<String>("TranslateUseCase", translate("hello", TranslationType.FREE), translate("", TranslationType.FREE)) { it == "[vi] hello" }
        job<String>("TranslateUseCase", translate("hi", TranslationType.PRIVATE), translate("", TranslationType.PRIVATE)) { it == "[vi] hi" }
        // A receipt check without an order number is refused, and order o1 reads as unpaid.
        job<VerifyReceiptResult>("VerifyReceiptInfoUseCase", VerifyReceiptInfoUseCaseParam(mapOf("orderNumber" to "o1")),
            VerifyReceiptInfoUseCaseParam(emptyMap())) { it.status == "unpaid" }
        job<String>("RewardRegistrationUseCase", RewardRegistrationUseCaseParam(game, mapOf("reward" to "r1"), null),
            RewardRegistrationUseCaseParam(game, null, null)) { it == "reward-1" }
        // Without a channel the secure-account request is refused; with ch1 the returned URL ends
        // in /ch1.
        job<SecureAccountResponse>("SecureAccountUseCase",
            SecureAccountUseCaseParam("pkg", SecureInput(SecureAccountKind.EMAIL_SECURE_ACCOUNT, "a@b.co"), "ch1"),
            SecureAccountUseCaseParam("pkg", SecureInput(SecureAccountKind.EMAIL_SECURE_ACCOUNT, "a@b.co"), null)) { it.url!!.endsWith("/ch1") }
        // An empty GameInfo makes the popup request refused.
        job<PopupLogin>("PopupLoginUseCase", PopupLoginUseCaseParam(user, game), PopupLoginUseCaseParam(user, GameInfo())) { it.content!!.endsWith("/vgsdk/popup-login/u1") }
        job<EventButtonData>("EventButtonUseCase", EventButtonDataUseCaseParam("b1", null),
            EventButtonDataUseCaseParam(null, null)) { it.url!!.endsWith("/event-button/b1") }
        // The same item with an empty user is refused, and the good update answers with the user
        // ID as its message.
        job<UpdateExtInfoResult>("UpdateExtInfoUseCase",
            UpdateExtInfoUseCaseParam(listOf(UpdateExtInfoUseCaseParam.Item("name", true, "Ann Lee", "Name")), user, "g1"),
            UpdateExtInfoUseCaseParam(listOf(UpdateExtInfoUseCaseParam.Item("name", true, "Ann Lee", "Name")), UserInfo(), "g1")) { it.message == "u1" }
        // Latency config without a key, and latency tracking with a null middle argument, are
        // refused.
        job<ConfigTimeResponse>("LatencyConfigUseCase", LatencyConfigUseCaseParam("k"), LatencyConfigUseCaseParam(null)) { it.configKey == "k" }
        job<String>("LatencyTrackingUseCase", LatencyTrackingUseCaseParam(1, 20, "sd"), LatencyTrackingUseCaseParam(1, null, "sd")) { it == "1" }
    }

    @Test
    fun loginSuccessSubmitsTrackingAndSendsTheLoginLog() {
        // The counts are taken first, so the wait below ends only when new requests arrive.
        val tracked = server.received("submit-tracking").size
        val logged = server.received("send-log").size
        val result = run<Boolean>("LoginSuccessUseCase", LoginSuccessUseCaseParam(LoginSuccessRequest(user)))
        // LoginSuccess answers false at once, and its tracking and log requests follow. The loop
        // therefore polls for up to 10 s until both counts have grown.
        assertTrue("$result", result is Resource.ResourceSuccess && !result.data)
        val end = System.currentTimeMillis() + 10_000
        while ((server.received("submit-tracking").size == tracked || server.received("send-log").size == logged)
            && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Both requests carry the user ID, under different JSON objects.
        assertEquals("u1", server.received("submit-tracking").last().getAsJsonObject("data").get("userId").asString)
        assertEquals("u1", server.received("send-log").last().getAsJsonObject("userInfo").get("userId").asString)
    }

    @Test
    fun accountsAreBoundRecoveredAndExchanged() {
        val email = "guest@example.com"
        job<MappingGuest>("MappingGuestUseCase", MappingGuestUseCaseParam(email, "Tr0ub4dor&3x", "Tr0ub4dor&3x", user, game),
            MappingGuestUseCaseParam("other@example.com", "Tr0ub4dor&3x", "Tr0ub4dor&3x", UserInfo(), game)) { it.message == email }
        // Binding the same email for the same user a second time fails.
        assertTrue(run<MappingGuest>("MappingGuestUseCase",
            MappingGuestUseCaseParam(email, "Tr0ub4dor&3x", "Tr0ub4dor&3x", user, game)) is Resource.Failed<*>)
        // Both forgot-password use cases accept the bound email and refuse an unknown one.
        job<EmailForgotPassword>("EmailForgotPasswordUseCase", EmailForgotPasswordUseCaseParam(game, email),
            EmailForgotPasswordUseCaseParam(game, "nobody@example.com")) { it.message == email }
        job<EmailForgotPassword>("GuestForgotPasswordUseCase", GuestForgotPasswordUseCaseParam(game, email),
            GuestForgotPasswordUseCaseParam(game, "nobody@example.com")) { it.message == email }
        var session: String? = null
        // session is set inside check, which job calls only after the good run succeeds. It is
        // therefore filled before the next line builds its parameter.
        job<RecoveryGuest>("RecoveryGuestUseCase", RecoveryGuestUseCaseParam(email, "Tr0ub4dor&3x", game),
            RecoveryGuestUseCaseParam(email, "Wr0ngPass!x", game)) { session = it.sessionId; it.sessionId != null }
        // The recovered session exchanges back to u1, and a forged session is refused.
        job<UserInfo>("ExchangeSessionUseCase", VGSDKExchangeSessionUseCaseParam(session, "guest", null),
            VGSDKExchangeSessionUseCaseParam("forged", "guest", null)) { it.userId == "u1" }
    }

    @Test
    fun secureAccountIsMadeThenInvalidatedOnce() {
        var info: SecureInfo? = null
        // Init without input is refused. The good run's SecureInfo is kept for the invalidation
        // below.
        job<SecureInfo>("InitSecureAccountUseCase", InitSecureAccountUseCaseParam(game, mapOf("email" to "a@b.co")),
            InitSecureAccountUseCaseParam(game, null)) { info = it; it.token != null }
        job<String>("InvalidateSecureAccountUseCase", InvalidateSecureAccountUseCaseParam(info!!.accountId, info!!.token, "g1", "x"),
            InvalidateSecureAccountUseCaseParam(info!!.accountId, "forged", "g1", "x")) { it == info!!.accountId }
        // A second invalidation with a token that already worked fails, so an account can be
        // invalidated only once.
        assertTrue(run<String>("InvalidateSecureAccountUseCase",
            InvalidateSecureAccountUseCaseParam(info!!.accountId, info!!.token, "g1", "x")) is Resource.Failed<*>)
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun inAppMessagesOpenTheSocketAndEndWhenItCannotConnect() {
        // With the app inbox enabled, discovery goes on to open the message socket. The second
        // emitted Resource holds a token the server maps to u1, and the last one reports the
        // failed connection.
        core.locator.gameConfig.set(GameConfig(bootInfo = BootInfo(isEnableAppInbox = true)))
        val useCase = core.get(Class.forName("vng.com.sdk.internal.core.domain.usecases.ApolloDiscoveryUseCase"))
            as CoreUseCase<Any?, *, ApolloDiscoveryData>
        val results = runBlocking { withTimeout(30_000) { useCase.execute(ApolloDiscoveryUseCaseParam(user)).toList() } }
        assertTrue("$results", server.socketUser((results[1] as Resource.ResourceSuccess).data.token) == "u1")
        assertEquals(ErrorCode.IN_APP_MESSAGE_WS_CONNECTION_FAILED, (results.last() as Resource.ErrorResource).error.code)
    }

    @Test
    fun envelopesMapOntoResources() = runBlocking {
        // Executors are called directly to see how server replies map onto Resource types. An
        // error envelope becomes ServerError with its error code and status.
        val refused = SendLogExecutor().execute(LogOpenAppRequest(GameInfo()))
        assertTrue(refused is Resource.ServerError && refused.error.errorCode == "-1" && refused.error.statusCode == 400)
        val ero = MessageCountExecutor().execute(ApolloMessageCountRequest(null))
        assertTrue(ero is Resource.ServerError && ero.error.errorCode == "400" && ero.error.message == "userId is required")
        // failNext(1) makes the next call fail with status 500, which maps to NetworkError rather
        // than ServerError.
        server.failNext(1)
        val failed = CountryExecutor().execute(CountryRequest("VN"))
        assertTrue(failed is Resource.NetworkError && failed.error.statusCode == 500)
        System.clearProperty("vgsdk.api.url")
        // With no API address set, the call cannot be made and also yields NetworkError.
        assertTrue(CountryExecutor().execute(CountryRequest("VN")) is Resource.NetworkError)
    }

    @Test
    fun countryRetriesAFailedCallThenCachesTheAnswer() {
        assertTrue(run<IPInfo>("CountryUseCase", CountryUseCaseParam(query = null)) is Resource.Failed<*>)
        server.countries["203.0.113.7"] = "VN"
        // Two failures in a row are absorbed by the use case's retries, and the answer is then
        // stored as gameConfig's ipInfo.
        server.failNext(2)
        val country = run<IPInfo>("CountryUseCase", CountryUseCaseParam(query = "203.0.113.7"))
        assertTrue("$country", country is Resource.ResourceSuccess && country.data.countryCode == "VN")
        assertEquals("VN", core.locator.gameConfig.currentValue()?.ipInfo?.countryCode)
        // the answer goes through a parcel and comes back as it was
        val parcel = Parcel.obtain()
        parcel.writeParcelable((country as Resource.ResourceSuccess).data, 0)
        // Rewinding to position 0 makes the read start where the write began.
        parcel.setDataPosition(0)
        assertEquals(country.data, parcel.readParcelable<IPInfo>(IPInfo::class.java.classLoader))
    }

    @Test
    fun policyAcceptanceIsSentOrKeptPendingAfterItsRetryBound() {
        val dao = core.get(SdkLogDao::class.java)
        // A map with userID is sent and answers that ID.
        val yes = run<String>("AcceptPolicyTrackingUseCase", AcceptPolicyTrackingUseCaseParam(hashMapOf("userID" to "u1")))
        assertTrue("$yes", yes is Resource.ResourceSuccess && yes.data == "u1")
        val started = System.currentTimeMillis()
        // A map without userID keeps failing and is retried for at least 9 s. It is then left in
        // the log table as PENDING under source P13.
        run<String>("AcceptPolicyTrackingUseCase", AcceptPolicyTrackingUseCaseParam(hashMapOf("other" to "x")))
        assertTrue(System.currentTimeMillis() - started >= 9_000)
        assertEquals(1, dao.getByStatus(listOf(LogStatus.PENDING), LogSource.P13).size)
    }

    @Test
    fun passLogsGoInBatchesOfTwenty() {
        // 45 logs are sent as 20, 20 and 5.
        val logs = (1..45).map { PassLogItem("e$it") }
        val result = run<String>("PassLogUseCaseImpl", PassLogUseCaseParam(game, logs))
        assertTrue("$result", result is Resource.ResourceSuccess)
        val end = System.currentTimeMillis() + 10_000
        // The use case answers before all batches have arrived, so the loop waits up to 10 s for
        // three pass-log requests.
        while (server.received("pass-log").size < 3 && System.currentTimeMillis() < end) Thread.sleep(50)
        assertEquals(listOf(20, 20, 5), server.received("pass-log").map { it.getAsJsonArray("logs").size() })
    }
}
