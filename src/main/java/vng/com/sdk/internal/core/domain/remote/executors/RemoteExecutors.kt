/*
 * The remote executors: each posts its request as JSON to one path of the publisher's servers,
 * named after its use case, under the base URL of the SDK's config ([PublisherConfig]), through
 * the SDK's own HTTP client (Retrofit + okhttp, with the SDK's Gson body converters). The answer
 * is read as the envelope of its kind (BaseResponse, or BaseApolloResponse for the Apollo
 * services) and mapped onto a Resource; a refused request's envelope (2xx or not) is never a
 * success. No answer at all is a network error.
 */
package vng.com.sdk.internal.core.domain.remote.executors

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.lang.reflect.Type
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Converter
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url
import vng.com.sdk.internal.core.helper.extensions.logException
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.data.DataExecutor
import vng.com.sdk.internal.core.data.models.ApolloAppInboxCategoryData
import vng.com.sdk.internal.core.data.models.ApolloAppInboxMessageData
import vng.com.sdk.internal.core.data.models.ApolloAppInboxMessageReadData
import vng.com.sdk.internal.core.data.models.ApolloDiscoveryData
import vng.com.sdk.internal.core.data.models.ApolloMessageCountData
import vng.com.sdk.internal.core.data.models.BootInfo
import vng.com.sdk.internal.core.data.models.EmailForgotPassword
import vng.com.sdk.internal.core.data.models.ErrorDetail
import vng.com.sdk.internal.core.data.models.EventButtonData
import vng.com.sdk.internal.core.data.models.IPInfo
import vng.com.sdk.internal.core.data.models.MappingGuest
import vng.com.sdk.internal.core.data.models.PopupLogin
import vng.com.sdk.internal.core.data.models.RecoveryGuest
import vng.com.sdk.internal.core.data.models.SecureAccountResponse
import vng.com.sdk.internal.core.data.models.SecureInfo
import vng.com.sdk.internal.core.data.models.UpdateExtInfoResult
import vng.com.sdk.internal.core.data.models.VerifyReceiptResult
import vng.com.sdk.internal.core.domain.remote.responses.ApiResponse
import vng.com.sdk.internal.core.domain.remote.responses.ApolloDiscoveryResponse
import vng.com.sdk.internal.core.domain.remote.responses.BaseApolloResponse
import vng.com.sdk.internal.core.domain.remote.responses.BaseResponse
import vng.com.sdk.internal.core.domain.remote.responses.BootInfoResponse
import vng.com.sdk.internal.core.domain.remote.responses.ConfigTimeResponse
import vng.com.sdk.internal.core.domain.remote.responses.toResource
import vng.com.sdk.internal.core.domain.requests.ALogRequest
import vng.com.sdk.internal.core.domain.requests.AcceptPolicyTrackingRequest
import vng.com.sdk.internal.core.domain.requests.ApolloAppInboxCategoryRequest
import vng.com.sdk.internal.core.domain.requests.ApolloAppInboxMessageReadRequest
import vng.com.sdk.internal.core.domain.requests.ApolloAppInboxMessageRequest
import vng.com.sdk.internal.core.domain.requests.ApolloDiscoveryRequest
import vng.com.sdk.internal.core.domain.requests.ApolloMessageCountRequest
import vng.com.sdk.internal.core.domain.requests.ApolloTrackingRequest
import vng.com.sdk.internal.core.domain.requests.BootRequest
import vng.com.sdk.internal.core.domain.requests.ConfigTimeRequest
import vng.com.sdk.internal.core.domain.requests.CountryRequest
import vng.com.sdk.internal.core.domain.requests.EmailForgotPasswordRequest
import vng.com.sdk.internal.core.domain.requests.EventButtonRequest
import vng.com.sdk.internal.core.domain.requests.FreeTranslateRequest
import vng.com.sdk.internal.core.domain.requests.GuestForgotPasswordRequest
import vng.com.sdk.internal.core.domain.requests.InitSecureAccountRequest
import vng.com.sdk.internal.core.domain.requests.InvalidateSecureAccountRequest
import vng.com.sdk.internal.core.domain.requests.LatencyTrackingRequest
import vng.com.sdk.internal.core.domain.requests.MappingGuestRequest
import vng.com.sdk.internal.core.domain.requests.PassLogRequest
import vng.com.sdk.internal.core.domain.requests.PopupLoginRequest
import vng.com.sdk.internal.core.domain.requests.PrivateTranslateRequest
import vng.com.sdk.internal.core.domain.requests.ReceiptInfoRequest
import vng.com.sdk.internal.core.domain.requests.RecoveryGuestRequest
import vng.com.sdk.internal.core.domain.requests.RewardRegistrationRequest
import vng.com.sdk.internal.core.domain.requests.SecureRequest
import vng.com.sdk.internal.core.domain.requests.SubmitTrackingRequest
import vng.com.sdk.internal.core.domain.requests.UpdateExtInfoRequest
import vng.com.sdk.internal.core.domain.requests.VGSDKExchangeSessionRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.enums.ErrorCode
import vng.com.sdk.internal.core.enums.ErrorCodeType
import vng.com.sdk.internal.core.enums.ErrorParam
import vng.com.sdk.internal.core.enums.ErrorParamKey
import vng.com.sdk.internal.core.helper.converter.GsonRequestBodyConverter
import vng.com.sdk.internal.core.helper.converter.GsonResponseBodyConverter
import vng.com.sdk.internal.core.helper.gson.GsonUtils

/**
 * Where the publisher's servers are: the key vgsdk.api.url, read from a system property of that
 * name first, else from the asset vgsdk.properties. Empty means no server is configured.
 */
object PublisherConfig {
    /**
     * The asset opened from the app's assets when no system property has the key.
     */
    const val SETTINGS_FILE = "vgsdk.properties"
    const val KEY_API_URL = "vgsdk.api.url"
    /** The support web page's address, "%s" standing for the game id. */
    const val KEY_SUPPORT_URL = "vgsdk.support.url"

    /** The asset's settings, read once the SDK's core has a context. */
    @Volatile
    private var settings: Properties? = null

    /**
     * The file is read and cached only once the core is initialized; before that, an empty
     * Properties is returned and not kept, so a later call still reads the asset. A missing asset
     * (IOException) is cached as empty and is not tried again.
     */
    private fun settings(): Properties = settings ?: if (!SdkCore.isInitialized()) Properties() else Properties().apply {
        try {
            SdkCore.getInstance().getAppContext().assets.open(SETTINGS_FILE).use { load(it) }
        } catch (e: IOException) {
        }
        settings = this
    }

    /**
     * The system property wins over the asset. The value is trimmed, and an absent key comes back
     * as "".
     */
    fun setting(key: String): String = (System.getProperty(key) ?: settings().getProperty(key) ?: "").trim()

    /** The base URL, ending with "/", or null when none is set. */
    fun baseUrl(): String? = setting(KEY_API_URL).takeIf { it.isNotEmpty() }?.trimEnd('/')?.plus("/")
}

/** The one call the publisher's servers take: a JSON body posted to a path. */
interface PublisherApi {
    @POST
    suspend fun post(@Url path: String, @Body body: Any): ResponseBody
}

/** Writes request bodies with the SDK's [GsonRequestBodyConverter]. */
internal class GsonBodyConverterFactory(private val gson: Gson) : Converter.Factory() {
    /**
     * Only request bodies are converted here; answers come back as a raw ResponseBody, which the
     * executor reads itself with the envelope type it holds.
     */
    @Suppress("UNCHECKED_CAST")
    override fun requestBodyConverter(
        type: Type,
        parameterAnnotations: Array<out Annotation>,
        methodAnnotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<*, RequestBody> = GsonRequestBodyConverter(gson, gson.getAdapter(TypeToken.get(type)) as TypeAdapter<Any?>)
}

/** The SDK's HTTP client: one okhttp client, one Retrofit service per base URL. */
object PublisherClient {
    /**
     * Built on the first api() call and shared by every service: 15 seconds to connect and 30
     * seconds to read.
     */
    private val okHttp by lazy {
        OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    }
    /**
     * Keyed by base URL, so a changed vgsdk.api.url gets a new service while the old one stays in
     * the map.
     */
    private val services = ConcurrentHashMap<String, PublisherApi>()

    /**
     * Under a race, getOrPut on a ConcurrentMap may build a service twice, but only one is kept
     * for the key.
     */
    fun api(baseUrl: String): PublisherApi = services.getOrPut(baseUrl) {
        Retrofit.Builder().baseUrl(baseUrl).client(okHttp)
            .addConverterFactory(GsonBodyConverterFactory(GsonUtils.gson()))
            .build().create(PublisherApi::class.java)
    }
}

/** The envelope of a plain answer: BaseResponse with its payload under "data". */
open class DataResponse<T>(@SerializedName("data") private val data: T? = null) : BaseResponse<T>() {
    /**
     * The field is nullable, so an answer without "data" yields null through this unchecked cast
     * even when T is non-null.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getData(): T = data as T
}

/** The same for the Apollo services, whose failures come as "ero". */
open class ApolloDataResponse<T>(@SerializedName("data") private val data: T? = null) : BaseApolloResponse<T>() {
    @Suppress("UNCHECKED_CAST")
    override fun getData(): T = data as T
}

/**
 * These build the full generic type that Gson needs to read the payload; for example
 * apollo(listOf(X)) is ApolloDataResponse<List<X>>.
 */
private fun data(type: Type): Type = TypeToken.getParameterized(DataResponse::class.java, type).type
private fun apollo(type: Type): Type = TypeToken.getParameterized(ApolloDataResponse::class.java, type).type
private fun listOf(type: Type): Type = TypeToken.getParameterized(List::class.java, type).type

/**
 * Each subclass fixes only a path, an envelope type and an error code type; execute posts the
 * request, reads the answer or the error body, and maps it onto a Resource.
 */
abstract class RemoteExecutor<I, O>(
    /** The path under the base URL, named after the use case. */
    val path: String,
    /** The envelope type the answer is read as. */
    private val responseType: Type,
    private val errorCodeType: ErrorCodeType = ErrorCodeType.DEFAULT,
) : DataExecutor<I, O>() {
    /**
     * The jobs of the coroutines currently inside execute, kept so that cancelAll can reach them.
     */
    private val calls = CopyOnWriteArraySet<Job>()

    /** What is posted for [request]: the request itself. */
    protected open fun body(request: I): Any = request as Any

    override suspend fun execute(request: I): Resource<O> {
        // With no base URL configured, no request is sent and the result is a network error with
        // HTTP code 0.
        val baseUrl = PublisherConfig.baseUrl()
            ?: return networkError("${PublisherConfig.KEY_API_URL} is not set", 0)
        // Without a Job in the context the call is not tracked, and cancelAll cannot stop it.
        val job = coroutineContext[Job]
        job?.let { calls.add(it) }
        return try {
            // Retrofit returns a body only for 2xx answers, and the exact code is not available
            // here, so 200 is passed as the HTTP code.
            read(PublisherClient.api(baseUrl).post(path, body(request)), responseType, 200)
        } catch (e: HttpException) {
            // An error body is read as the bare envelope of its kind, not the typed payload,
            // because only its code and message are mapped.
            val failureType = if (errorCodeType == ErrorCodeType.APOLLO_TYPE) BaseApolloResponse::class.java else BaseResponse::class.java
            // With no error body to read, the result is a network error that carries the HTTP
            // code.
            e.response()?.errorBody()?.let { read(it, failureType, e.code()) } ?: networkError(e.message(), e.code())
        } catch (e: CancellationException) {
            // Cancellation leaves execute as an exception, not as a Resource. Exceptions other
            // than these three also pass through, for example a JSON parse error.
            throw e
        } catch (e: IOException) {
            // An I/O failure, such as a timeout or no connection, is logged and becomes a network
            // error with code 0.
            e.logException()  // reported as the use case base reports a request's exception
            networkError(e.message, 0)
        } finally {
            // The job is removed whatever the outcome, so the set only ever holds calls that are
            // still running.
            job?.let { calls.remove(it) }
        }
    }

    /**
     * Turns one body into a Resource, given the envelope type to read it as and the HTTP code it
     * came with.
     */
    private fun read(body: ResponseBody, type: Type, httpCode: Int): Resource<O> {
        @Suppress("UNCHECKED_CAST")
        val response = GsonResponseBodyConverter(GsonUtils.gson().getAdapter(TypeToken.get(type))).convert(body) as? ApiResponse<O>
            ?: return if (httpCode in 200..299) {
                Resource.Unexpected(ErrorDetail(ErrorCode.NOCODE, "$path: unreadable answer", httpStatus = httpCode))
            } else networkError("HTTP $httpCode", httpCode)
        (response as? BaseResponse<*>)?.takeIf { it.getHttpCode() == 0 }?.setHttpCode(httpCode)
        // A non-2xx envelope that claims success is turned into a network error, so only a 2xx
        // answer can ever become Success.
        if (httpCode !in 200..299 && response.isSuccess) return networkError("HTTP $httpCode", httpCode)
        // The envelope's own mapping decides between Success, ServerError, NetworkError and
        // Unexpected, using this executor's error code type.
        return response.toResource(errorCodeType)
    }

    /**
     * Every network failure carries the NETWORK param and a message prefixed with the path, for
     * example "vgsdk/boot: HTTP 503"; a null message becomes "no answer".
     */
    private fun networkError(message: String?, httpCode: Int): Resource<O> = Resource.NetworkError(
        ErrorDetail(
            ErrorCode.NETWORK_ERROR_CODE,
            "$path: ${message ?: "no answer"}",
            params = arrayOf(ErrorParam(ErrorParamKey.ErrorParamKeys.NETWORK)),
            httpStatus = httpCode
        )
    )

    /**
     * Each tracked call is cancelled, and its execute then throws CancellationException. A call
     * that starts after the clear is not affected.
     */
    override fun cancelAll() {
        calls.forEach { it.cancel() }
        calls.clear()
    }
}

/**
 * The payload type of the executors whose answer data is plain text.
 */
private val STRING: Type = String::class.java

/**
 * BootInfoResponse is its own envelope, so it is not wrapped with data() like the executors below.
 */
open class BootInfoExecutor : RemoteExecutor<BootRequest, BootInfo>("vgsdk/boot", BootInfoResponse::class.java)
/**
 * The remaining vgsdk executors read DataResponse<payload>, with failures mapped by the DEFAULT
 * error code type.
 */
open class CountryExecutor : RemoteExecutor<CountryRequest, IPInfo>("vgsdk/country", data(IPInfo::class.java))
open class AcceptPolicyTrackingExecutor : RemoteExecutor<AcceptPolicyTrackingRequest, String>("vgsdk/accept-policy-tracking", data(STRING))
open class SubmitTrackingExecutor : RemoteExecutor<SubmitTrackingRequest, String>("vgsdk/submit-tracking", data(STRING))
open class SendLogExecutor : RemoteExecutor<ALogRequest, String>("vgsdk/send-log", data(STRING))
open class PassLogExecutor : RemoteExecutor<PassLogRequest, String>("vgsdk/pass-log", data(STRING))
open class FreeTranslateExecutor : RemoteExecutor<FreeTranslateRequest, String>("vgsdk/translate/free", data(STRING))
open class PrivateTranslateExecutor : RemoteExecutor<PrivateTranslateRequest, String>("vgsdk/translate/private", data(STRING))
open class VerifyReceiptInfoExecutor : RemoteExecutor<ReceiptInfoRequest, VerifyReceiptResult>("vgsdk/verify-receipt-info", data(VerifyReceiptResult::class.java))
open class RewardRegistrationExecutor : RemoteExecutor<RewardRegistrationRequest, String>("vgsdk/reward-registration", data(STRING))
open class SecureAccountExecutor : RemoteExecutor<SecureRequest, SecureAccountResponse>("vgsdk/secure-account", data(SecureAccountResponse::class.java))
open class InitSecureAccountExecutor : RemoteExecutor<InitSecureAccountRequest, SecureInfo>("vgsdk/init-secure-account", data(SecureInfo::class.java))
open class InvalidateSecureAccountExecutor : RemoteExecutor<InvalidateSecureAccountRequest, String>("vgsdk/invalidate-secure-account", data(STRING))
open class EmailForgotPasswordExecutor : RemoteExecutor<EmailForgotPasswordRequest, EmailForgotPassword>("vgsdk/email-forgot-password", data(EmailForgotPassword::class.java))
open class GuestForgotPasswordExecutor : RemoteExecutor<GuestForgotPasswordRequest, EmailForgotPassword>("vgsdk/guest-forgot-password", data(EmailForgotPassword::class.java))
open class MappingGuestExecutor : RemoteExecutor<MappingGuestRequest, MappingGuest>("vgsdk/mapping-guest", data(MappingGuest::class.java))
open class RecoveryGuestExecutor : RemoteExecutor<RecoveryGuestRequest, RecoveryGuest>("vgsdk/recovery-guest", data(RecoveryGuest::class.java))
open class PopupLoginExecutor : RemoteExecutor<PopupLoginRequest, PopupLogin>("vgsdk/popup-login", data(PopupLogin::class.java))
open class EventButtonExecutor : RemoteExecutor<EventButtonRequest, EventButtonData>("vgsdk/event-button", data(EventButtonData::class.java))
open class ExchangeSessionExecutor : RemoteExecutor<VGSDKExchangeSessionRequest, UserInfo>("vgsdk/exchange-session", data(UserInfo::class.java))
open class UpdateExtInfoExecutor : RemoteExecutor<UpdateExtInfoRequest, UpdateExtInfoResult>("vgsdk/update-ext-info", data(UpdateExtInfoResult::class.java))
open class LatencyConfigExecutor : RemoteExecutor<ConfigTimeRequest, ConfigTimeResponse>("vgsdk/latency-config", data(ConfigTimeResponse::class.java))
open class LatencyTrackingExecutor : RemoteExecutor<LatencyTrackingRequest, String>("vgsdk/latency-tracking", data(STRING))

/**
 * The Apollo executors pass APOLLO_TYPE, so their failure bodies are read as BaseApolloResponse;
 * discovery uses its own response class as the envelope.
 */
open class ApolloDiscoveryExecutor : RemoteExecutor<ApolloDiscoveryRequest, ApolloDiscoveryData>("apollo/discovery", ApolloDiscoveryResponse::class.java, ErrorCodeType.APOLLO_TYPE)
open class ApolloTrackingExecutor : RemoteExecutor<ApolloTrackingRequest, String>("apollo/tracking", apollo(STRING), ErrorCodeType.APOLLO_TYPE)
/**
 * The payload is a list, so the envelope is ApolloDataResponse<List<ApolloAppInboxCategoryData>>.
 */
open class ApolloAppInboxCategoryExecutor : RemoteExecutor<ApolloAppInboxCategoryRequest, List<ApolloAppInboxCategoryData>>("apollo/app-inbox-category", apollo(listOf(ApolloAppInboxCategoryData::class.java)), ErrorCodeType.APOLLO_TYPE)
open class ApolloAppInboxMessageExecutor : RemoteExecutor<ApolloAppInboxMessageRequest, ApolloAppInboxMessageData>("apollo/app-inbox-message", apollo(ApolloAppInboxMessageData::class.java), ErrorCodeType.APOLLO_TYPE)
open class ApolloAppInboxMessageReadExecutor : RemoteExecutor<ApolloAppInboxMessageReadRequest, ApolloAppInboxMessageReadData>("apollo/app-inbox-message-read", apollo(ApolloAppInboxMessageReadData::class.java), ErrorCodeType.APOLLO_TYPE)
open class MessageCountExecutor : RemoteExecutor<ApolloMessageCountRequest, ApolloMessageCountData>("apollo/message-count", apollo(ApolloMessageCountData::class.java), ErrorCodeType.APOLLO_TYPE)
