/*
 * Base class for use cases that run as a Flow: execute builds a request from the input, runs it on
 * the IO dispatcher, and emits a loading state followed by exactly one result. Every result,
 * including ones built from caught exceptions, goes through emitResult. That method adds a
 * response_info summary to the END tracking params, sends the tracking event, and then emits.
 * Dependencies are injected from the service locator during construction. cancel and setLifecycle
 * pass straight through to the repositories given to the constructor. The shared flow field holds
 * the collector of whichever execute call ran most recently.
 */
package vng.com.sdk.internal.core.domain.usecases

import androidx.lifecycle.Lifecycle
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import org.json.JSONException
import vng.com.sdk.VGSDKAnalytics
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.unwrap
import vng.com.sdk.internal.core.data.models.ErrorDetail
import vng.com.sdk.internal.core.data.models.LogFlow
import vng.com.sdk.internal.core.data.models.ModelInfoImpl
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.domain.repositories.LifecycleRepository
import vng.com.sdk.internal.core.domain.requests.ARequest
import vng.com.sdk.internal.core.domain.requests.RequestValidationException
import vng.com.sdk.internal.core.domain.requests.UseCaseParam
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.enums.AnalyticsEvent
import vng.com.sdk.internal.core.enums.ErrorCode
import vng.com.sdk.internal.core.enums.ErrorParam
import vng.com.sdk.internal.core.enums.ErrorParams.ErrorParamKey
import vng.com.sdk.internal.core.helper.Logger2
import vng.com.sdk.internal.core.helper.Logger2.LogCategory
import vng.com.sdk.internal.core.helper.Logger2.LogLevel
import vng.com.sdk.internal.core.helper.extensions.logException
import vng.com.sdk.internal.core.helper.gson.GsonUtils

/**
 * Lớp base cho các **UseCase**, xử lý toàn bộ logic **thực thi, logging, tracking và lifecycle**
 * cho các yêu cầu domain/data trong SDK.
 *
 * ## Mục đích:
 * - Chuẩn hóa cách thực thi các UseCase (flow-based)
 * - Chuẩn hóa hóa logging, tracking/analytics
 * - Quản lý vòng đời repository (cancel/lifecycle)
 * - Cho phép inject phụ thuộc
 *
 * ## Cách sử dụng cơ bản:
 * Các subclass phải hiện thực các hàm:
 * - [getLogType] — loại log hiện tại
 * - [buildRequest] — xây dựng request hoặc ném ngoại lệ
 * - [doRequest] — thực thi request và trả về kết quả dạng `Resource<O>`
 *
 * Sau đó, có thể gọi [execute] để khởi động toàn bộ flow xử lý.
 *
 * ## Generic types:
 * @param O Kiểu dữ liệu đầu ra (output)
 * @param P Kiểu dữ liệu đầu vào (request payload)
 * @param R Kiểu request (implement [ARequest])
 * @param I Kiểu param UseCase (implement [UseCaseParam])
 *
 * @property repositories Danh sách repository mà UseCase sử dụng. Gọi hàm như [cancel] hoặc [setLifecycle]
 *                        sẽ lan truyền đến các repository này.
 */
abstract class UseCase<O, P, R : ARequest<P>, I : UseCaseParam<R>>(
    vararg repositories: LifecycleRepository
) {
    /**
     * Thông tin log flow được inject.
     */
    @Inject
    lateinit var logFlowRUID: LogFlow

    /**
     * Flow collector phục vụ emit kết quả.
     */
    lateinit var flow: FlowCollector<in Resource<O>>

    /**
     * Nguồn phát sinh sự kiện.
     */
    var source: AnalyticsEvent.TrackingSource? = null

    /**
     * Các repository mà use case này phụ thuộc.
     * Dùng để chuyển lifecycle đến từng repository.
     */
    open var repositories: Array<out LifecycleRepository> = repositories

    /**
     * Dispatcher dùng để chạy request (mặc định là `Dispatchers.IO`)
     */
    open fun ioDispatcher(): CoroutineDispatcher = Dispatchers.IO

    init {
        // The abstract inject runs inside the base constructor, before subclass property
        // initializers run. The ruid property, declared below this block, is also still unassigned
        // at this point.
        inject(SdkCore.ServiceLocator.getInstance().component().dependencyComponentBuilder().build())
    }

    /**
     * ID duy nhất cho mỗi instance use case.
     * Dùng để phân biệt trong log.
     */
    val ruid: String = UUID.randomUUID().toString()

    /**
     * This is true only when a subclass overrides getTrackingEventName to return a non-null name.
     * It gates both the START event and the END event.
     */
    fun hasTrackingEventName(): Boolean {
        return getTrackingEventName() != null
    }

    /**
     * This flag only controls the START event. The END event in emitResult is sent whenever an
     * event name exists, whatever this returns.
     */
    open fun isTracking(): Boolean {
        return false
    }

    open fun getTrackingEventName(): AnalyticsEvent.AnalyticsEventName? {
        return null
    }

    abstract fun getLogType(): LogCategory

    abstract fun inject(component: DependencyComponent)

    /**
     * Hàm chính: khởi chạy flow xử lý use case.
     * - Gửi log tracking START (khi [isTracking]) và END nếu có [getTrackingEventName].
     * - Gọi [buildRequest] và [doRequest].
     * - Xử lý ngoại lệ và log hệ thống.
     *
     * @param input tham số UseCase
     * @return Flow của `Resource<O>` (loading → result → complete)
     */
    open fun execute(input: I): Flow<Resource<O>> =
        flow<Resource<O>> {
            // Stores the current collector in the shared field. Each new execute call on the same
            // instance overwrites it.
            flow = this
            log(LogLevel.DEBUG, "🚀 Execute started (ruid=$ruid)")
            // LoadingResource is emitted before buildRequest runs, so collectors see the loading
            // state even when validation fails straight away.
            emit(Resource.LoadingResource)

            // If this throws RequestValidationException, doRequest is skipped and the catch branch
            // turns the exception into a CancelledResource.
            val request = buildRequest(input)
            log(LogLevel.DEBUG, "📦 Request built")

            // START is sent only when an event name exists and isTracking is also true. With just
            // the event name, only END is sent.
            if (hasTrackingEventName() && isTracking()) {
                log(LogLevel.DEBUG, "🟢 Sending START tracking log")
                sendTrackingLog(
                    createTrackingParams(AnalyticsEvent.TrackingAction.START)
                )
            }
            // The result goes through emitResult rather than a plain emit, so that END tracking
            // and error reporting happen before delivery.
            val result = doRequest(request)
            emitResult(result)
        }.catch { exception ->
            log(LogLevel.ERROR, "❌ Exception caught: ${exception.message}")
            // The catch operator handles exceptions from the upstream block, including
            // JSONException from doRequest and failures inside emitResult. It does not handle
            // exceptions thrown by the downstream collector.
            exception.logException()

            // Any exception other than a validation failure becomes a NETWORK_ERROR_CODE
            // ErrorResource, whatever its real cause.
            if (exception !is RequestValidationException) {
                log(LogLevel.WARN, "🌐 Handling generic network error")
                emitResult(
                    Resource.ErrorResource(
                        ErrorDetail(
                            ErrorCode.NETWORK_ERROR_CODE,
                            params = arrayOf(ErrorParam(ErrorParamKey.NETWORK))
                        )
                    )
                )
            } else {
                log(LogLevel.WARN, "⚠️ Handling SDKRequestException")
                // The catch block's receiver is a FlowCollector, so the emitResult extension is
                // available here. Failures therefore also produce END tracking.
                emitResult(handleSDKRequestException(exception))
            }
        }.onCompletion {
            // Runs on normal completion, after a handled exception and on cancellation. Because
            // flowOn sits below it, this block, the catch block and the flow body all run on
            // ioDispatcher, while the collector stays in its own context.
            log(LogLevel.DEBUG, "✅ Flow completed (ruid=$ruid)")
        }.flowOn(ioDispatcher())

    fun sendTrackingLog(params: HashMap<String, Any>) {
        // When there is no event name, the params are dropped and only a verbose log line is
        // written.
        if (hasTrackingEventName()) {
            log(LogLevel.DEBUG, "📡 sendLog() -> ${getTrackingEventName()?.name}")
            // The params map is forwarded unchanged. getTrackingEventName is called again here, so
            // an override should return a stable value.
            VGSDKAnalytics.customEvent(
                getTrackingEventName(),
                params
            )
        } else {
            log(LogLevel.VERBOSE, "📡 sendLog() skipped (no trackingEventName)")
        }
    }

    /**
     * Xây dựng đối tượng [ARequest] dựa trên [I] (UseCaseParam).
     * Có thể throw [RequestValidationException] nếu dữ liệu không hợp lệ.
     *
     * @param useCaseParam đối tượng tham số đầu vào
     * @return Request tương ứng
     */
    @Throws(RequestValidationException::class)
    abstract suspend fun buildRequest(useCaseParam: I): R

    /**
     * Gọi request đến repository / remote datasource.
     *
     * @param request object request đã build
     * @return Resource<O> chứa kết quả hoặc lỗi
     */
    @Throws(JSONException::class)
    abstract suspend fun doRequest(request: R): Resource<O>

    /**
     * Xử lý kết quả `Resource` trả về.
     * - Tạo tracking params END (nếu có [getTrackingEventName]) kèm `response_info`
     * - Gửi log tracking
     * - Emit kết quả
     *
     * @param result kết quả của việc gọi API
     */
    open suspend fun FlowCollector<Resource<O>>.emitResult(
        result: Resource<O>
    ) {
        log(LogLevel.DEBUG, "🧩 Handling result...")
        log(LogLevel.DEBUG, "📦 Param[result]: $result")
        // createTrackingParams gets the actual result here, so a trackingParams override receives
        // it. Without an event name, an empty map is built, and
        // sendTrackingLog skips sending anyway.
        val params =
            if (hasTrackingEventName())
                createTrackingParams(AnalyticsEvent.TrackingAction.END, result)
            else HashMap()
        // responseInfo collects status, remote and error_code for the result. It is serialized to JSON
        // and stored under response_info. For example, a success carrying a ModelInfoImpl with a
        // source yields status SUCCESS, remote set to the source value, and an empty error_code.
        val responseInfo = HashMap<String, Any>()

        when (result) {
            is Resource.ResourceSuccess -> {
                val data = result.unwrap()
                responseInfo.put("status", AnalyticsEvent.TrackingStatus.SUCCESS.value())
                // remote is added only for ModelInfoImpl data with a non-null source. Any other
                // successful data leaves the remote key out.
                if (data is ModelInfoImpl) {
                    data.source?.let { responseInfo.put("remote", it.value()) }
                }
                responseInfo.put("error_code", "")
            }

            is Resource.ErrorResource -> {
                // The three error kinds are handled identically: report the detail, mark the
                // status FAILED, and record its error code with an empty remote.
                result.errorDetail.report()
                val errorCode = result.errorDetail.errorCode
                responseInfo.put("status", AnalyticsEvent.TrackingStatus.FAILED.value())
                responseInfo.put("remote", "")
                responseInfo.put("error_code", errorCode)
            }

            is Resource.FailureResource -> {
                result.errorDetail.report()
                val errorCode = result.errorDetail.errorCode
                responseInfo.put("status", AnalyticsEvent.TrackingStatus.FAILED.value())
                responseInfo.put("remote", "")
                responseInfo.put("error_code", errorCode)
            }

            is Resource.CancelledResource -> {
                result.errorDetail.report()
                val errorCode = result.errorDetail.errorCode
                responseInfo.put("status", AnalyticsEvent.TrackingStatus.FAILED.value())
                responseInfo.put("remote", "")
                responseInfo.put("error_code", errorCode)
            }

            is Resource.EmptyResource -> {
                // EmptyResource is the only kind tracked as CANCELED, and it carries no error
                // code.
                result.detail()
                responseInfo.put("status", AnalyticsEvent.TrackingStatus.CANCELED.value())
                responseInfo.put("remote", "")
                responseInfo.put("error_code", "")
            }

            is Resource.ResourceDialog -> {
                // A dialog result is tracked as a failure, reported with the network error code's
                // value.
                responseInfo.put("status", AnalyticsEvent.TrackingStatus.FAILED.value())
                responseInfo.put("remote", "")
                responseInfo.put("error_code", ErrorCode.NETWORK_ERROR_CODE.value())
            }

            else -> {}
        }

        // Any other Resource kind, such as LoadingResource, reaches this point with responseInfo empty.
        params.put(
            "response_info",
            GsonUtils.toJson(responseInfo)
        )
        // The tracking event is sent before the emit, so analytics are recorded even if the
        // collector then fails or cancels.
        sendTrackingLog(params)

        log(LogLevel.INFO, "🏁 Finished handling result")
        emit(result)
    }

    /**
     * Log vào hệ thống với LogType tương ứng và message đầu vào.
     *
     * @param level mức log
     * @param message nội dung log cần ghi
     * @param throwable ngoại lệ kèm theo (dùng cho WARN/ERROR)
     * @param logTypeEx loại log bổ sung
     */
    fun log(level: LogLevel, message: String, throwable: Throwable? = null, logTypeEx: LogCategory? = null) {
        // Gộp loại log mặc định của UseCase với loại log bổ sung (nếu có)
        var baseLogType = getLogType()
        // The extra category is merged into the subclass category first. LogCategory.Default is
        // then merged in for every level.
        if (logTypeEx != null) {
            baseLogType = baseLogType.merge(logTypeEx)
        }

        // throwable is passed on only for WARN and ERROR. The other levels ignore it.
        when (level) {
            LogLevel.VERBOSE -> Logger2.log2.verbose(
                baseLogType.merge(LogCategory.Default),
                message
            )

            LogLevel.DEBUG -> Logger2.log2.debug(
                baseLogType.merge(LogCategory.Default),
                message
            )

            LogLevel.INFO -> Logger2.log2.info(
                baseLogType.merge(LogCategory.Default),
                message
            )

            LogLevel.WARN -> Logger2.log2.warn(
                baseLogType.merge(LogCategory.Default),
                message, throwable
            )

            LogLevel.ERROR -> Logger2.log2.error(
                baseLogType.merge(LogCategory.Default),
                message, throwable
            )
        }
    }

    /**
     * Huỷ tất cả các repository trong UseCase.
     */
    open fun cancel() {
       log(LogLevel.DEBUG,"🛑 Cancel UseCase (ruid=$ruid)")
        // Each repository is cancelled in order. With an empty repository array this only logs.
        repositories.forEach { it.cancel() }
    }

    /**
     * Thiết lập vòng đời cho toàn bộ repository.
     *
     * @param lifecycle vòng đời của Activity/Fragment liên quan
     */
    open fun setLifecycle(lifecycle: Lifecycle) {
        log(LogLevel.DEBUG,"🔄 setLifeCycle($lifecycle)")
        // Every repository receives the same Lifecycle. Replacing the open repositories property
        // changes which ones are reached.
        repositories.forEach { it.setLifecycle(lifecycle) }
    }

    /**
     * Xử lý lỗi `SDKRequestException` bằng cách tạo một `Resource.CancelledResource`.
     *
     * @param exception ngoại lệ request
     * @return kết quả cancel dạng Resource<O>
     */
    open suspend fun handleSDKRequestException(
        exception: RequestValidationException
    ): Resource<O> {
        // A validation failure becomes a CancelledResource with NOCODE and the exception message,
        // which may be null. emitResult then reports it and tracks it as FAILED.
        log(LogLevel.ERROR, "⚠️ handleSDKRequestException(${exception.message})")
        return Resource.CancelledResource(
            ErrorDetail(ErrorCode.NOCODE, exception.message)
        )
    }

    /**
     * Tham số tracking bổ sung theo kết quả; mặc định không có.
     */
    open suspend fun trackingParams(result: Resource<O>? = null) : HashMap<String, Any>? {
        // The default of null makes createTrackingParams return an empty map.
        return null
    }

    /**
     * The returned map holds only the entries from trackingParams. The action value appears only
     * in the log line.
     */
    open suspend fun createTrackingParams(action: AnalyticsEvent.TrackingAction, result: Resource<O>? = null) : HashMap<String, Any> {
        log(LogLevel.VERBOSE, "🧩 createTrackingParams($action)")
        return HashMap<String, Any>().also { params ->
            val resultParams = trackingParams(result)
            if (resultParams != null)
                params.putAll(resultParams)
        }
    }
}
