/*
 * Checks core rules under Robolectric with a plain Application: a BaseResponse turning into a
 * Resource, AsyncValue holding readers until its first value, login-channel items getting button
 * modes from priority and order, SdkLogDao keeping pending rows apart by source, and SdkCore
 * building each named use case. Each test builds its own objects and shares no state with the
 * others. Only the last two tests need the Robolectric application context.
 */
package vng.com.sdk.internal.core

import android.app.Application
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import vng.com.sdk.internal.core.data.entities.LogEntity
import vng.com.sdk.internal.core.data.entities.LogSource
import vng.com.sdk.internal.core.data.entities.LogStatus
import vng.com.sdk.internal.core.data.models.LoginButtonMode
import vng.com.sdk.internal.core.domain.local.SdkLogDao
import vng.com.sdk.internal.core.domain.remote.responses.BaseResponse
import vng.com.sdk.internal.core.domain.remote.responses.BootInfoResponse
import vng.com.sdk.internal.core.domain.remote.responses.toResource
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.enums.ErrorCode
import vng.com.sdk.internal.core.enums.ErrorCodeType
import vng.com.sdk.internal.core.helper.AsyncValue
import vng.com.sdk.internal.core.helper.extensions.await
import vng.com.sdk.internal.core.helper.extensions.update
import vng.com.sdk.internal.core.helper.gson.GsonUtils

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SdkCoreRulesTest {

    @Test
    fun responseMapsToResource() {
        // A response with code 1 and an overridden getData must come back as Success, and the cast
        // fails the test if any other Resource is returned.
        val ok = object : BaseResponse<String>(1, "ok") { override fun getData() = "data" }
        val success = ok.toResource(ErrorCodeType.DEFAULT) as Resource.Success
        assertEquals("data", success.data)

        // Code -5 with HTTP status 400 becomes a ServerError whose errorCode is the code as the
        // string "-5" and whose statusCode stays 400.
        val api = BaseResponse<String>(-5, "bad request", 400).toResource(ErrorCodeType.DEFAULT)
        assertTrue(api is Resource.ServerError && api.error.errorCode == "-5" && api.error.statusCode == 400)

        // A response built with no arguments maps to NetworkError carrying NETWORK_ERROR_CODE.
        val network = BaseResponse<String>().toResource(ErrorCodeType.DEFAULT)
        assertTrue(network is Resource.NetworkError && network.error.code == ErrorCode.NETWORK_ERROR_CODE)
    }

    @Test
    fun asyncValueWaitsForItsFirstValue() = runBlocking {
        val value = AsyncValue<String>()
        // The reader runs on the same runBlocking thread, so yield is what lets it start and
        // suspend inside await.
        val reader = async { value.await() }
        yield()
        // No value has been set yet, so the reader must still be suspended.
        assertFalse(reader.isCompleted)
        value.set("a")
        assertEquals("a", reader.await())
        // update applies the lambda to the current value, turning "a" into "ab", and currentValue
        // reads it back without suspending.
        value.update { it + "b" }
        assertEquals("ab", value.currentValue())
    }

    @Test
    fun bootLoginButtonsFollowPriorityGroups() {
        // Four items fall into three priority groups: ZINGID alone at priority 1, GGID (order 1)
        // and APPLE (order 2) at priority 2, and GUEST alone at priority 3.
        val json = """{"login_channel":{"id":"c","items":[
            {"type":"GUEST","priority":3,"order":1},
            {"type":"APPLE","priority":2,"order":2},
            {"type":"GGID","priority":2,"order":1},
            {"type":"ZINGID","priority":1,"order":1}]}}"""
        val items = GsonUtils.fromJson(json, BootInfoResponse::class.java)!!.getData().loginChannel!!.items!!
        // Keyed by login type name; each type appears once here, so no entry is overwritten.
        val modes = items.associate { it.loginType!!.name to it.buttonMode }
        // The expected modes are priority 1 LONG, the first of priority 2 SHORT, the second of
        // priority 2 SHORT_WITHOUT_TEXT, and priority 3 DIM.
        assertEquals(LoginButtonMode.LONG, modes["ZINGID"])
        assertEquals(LoginButtonMode.SHORT, modes["GGID"])
        assertEquals(LoginButtonMode.SHORT_WITHOUT_TEXT, modes["APPLE"])
        assertEquals(LoginButtonMode.DIM, modes["GUEST"])
    }

    @Test
    fun logQueueKeepsPendingRowsPerSource() {
        val dao = SdkLogDao(RuntimeEnvironment.getApplication())
        // insert returns the row id that getById takes below.
        val first = dao.insert(LogEntity(data = "[1]", status = LogStatus.PENDING, source = LogSource.PASS))
        // This row is pending too, but its P13 source keeps it out of every PASS query.
        dao.insert(LogEntity(payload = "{}", status = LogStatus.PENDING, source = LogSource.P13))
        dao.insert(LogEntity(data = "[2]", status = LogStatus.PENDING, source = LogSource.PASS))
        // Only the first PASS row becomes COMPLETED, so deleteByStatus removes just that row and
        // leaves the P13 row alone.
        dao.update(dao.getById(first)!!.copy(status = LogStatus.COMPLETED))
        dao.deleteByStatus(LogStatus.COMPLETED, LogSource.PASS)

        // Several statuses can be asked for at once; only "[2]" is left for PASS.
        val pending = dao.getByStatus(listOf(LogStatus.PENDING, LogStatus.REQUESTING), LogSource.PASS)
        assertEquals(listOf("[2]"), pending.map { it.data })
    }

    @Test
    fun everyUseCaseIsBuiltThroughTheWiring() {
        // Each name is resolved with Class.forName under the usecases package, so a missing class
        // or a failing core.get fails the test.
        val core = SdkCore.init(RuntimeEnvironment.getApplication())
        listOf(
            "AcceptPolicyTrackingUseCase", "ApolloAppInboxCategoryUseCase", "ApolloAppInboxMessageReadUseCase",
            "ApolloAppInboxMessageUseCase", "ApolloTrackingUseCase", "BootUseCase", "CountryUseCase",
            "CreateUserFromSocialUseCase", "EmailForgotPasswordUseCase", "EventButtonUseCase", "ExchangeSessionUseCase",
            "GuestForgotPasswordUseCase", "InitSecureAccountUseCase", "InvalidateSecureAccountUseCase", "IronSourceUseCase",
            "LatencyConfigUseCase", "LatencyTrackingUseCase", "LoginSuccessUseCase", "MappingGuestUseCase",
            "MessageCountUseCase", "MetaAudienceNetworkUseCaseImpl", "PassLogUseCaseImpl", "PopupLoginUseCase",
            "RecoveryGuestUseCase", "RewardRegistrationUseCase", "SecureAccountUseCase", "SendLogUseCase",
            "SubmitTrackingUseCase", "TranslateUseCase", "UpdateExtInfoUseCase", "UpdateUserFromSocialUseCase",
            "VerifyReceiptInfoUseCase", "ZingIdForgotPasswordUseCase",
        ).forEach { core.get(Class.forName("vng.com.sdk.internal.core.domain.usecases.$it")) }
    }
}
