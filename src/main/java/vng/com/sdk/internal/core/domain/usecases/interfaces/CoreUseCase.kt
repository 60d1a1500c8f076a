/*
 * What the use-case bases below share: inject from the DependencyComponent at construction,
 * then execute(param) as a Flow: Loading, then one result. The param becomes a request
 * ([prepare], which may throw RequestValidationException: the result is then Cancelled), the
 * request is run ([perform]); any other exception gives a network ErrorResource. When the use
 * case names a tracking event, the END event with response_info is sent before the result.
 * cancel and setLifecycle go to the repositories given to the constructor.
 */
package vng.com.sdk.internal.core.domain.usecases.interfaces

import androidx.lifecycle.Lifecycle
import java.util.UUID
import javax.inject.Inject
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import vng.com.sdk.VGSDKAnalytics
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.data.models.ErrorDetail
import vng.com.sdk.internal.core.data.models.LogFlow
import vng.com.sdk.internal.core.data.models.ModelInfoImpl
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.domain.repositories.LifecycleRepository
import vng.com.sdk.internal.core.domain.requests.RequestValidationException
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.enums.AnalyticsEvent
import vng.com.sdk.internal.core.enums.ErrorCode
import vng.com.sdk.internal.core.enums.ErrorParam
import vng.com.sdk.internal.core.enums.ErrorParamKey
import vng.com.sdk.internal.core.helper.Logger
import vng.com.sdk.internal.core.helper.Logger2
import vng.com.sdk.internal.core.helper.extensions.logException
import vng.com.sdk.internal.core.helper.gson.GsonUtils
import vng.com.sdk.internal.core.helper.logging.LogLevel as LoggingLevel

/**
 * P is the caller's input, R the request built from it by prepare, and O the data type inside each
 * emitted Resource. The vararg repositories become the repositories array, which cancel and
 * setLifecycle walk.
 */
abstract class CoreUseCase<P, R, O>(vararg repositories: LifecycleRepository) {
    /** The login flow's run id, added to login-flow events. */
    @Inject
    lateinit var logFlow: LogFlow

    /** The collector of the execute call that runs now. */
    lateinit var collector: FlowCollector<Resource<O>>

    /**
     * cancel and setLifecycle read this array on every call, so a subclass that overrides or
     * reassigns it changes which repositories get cancelled or bound.
     */
    open var repositories: Array<out LifecycleRepository> = repositories

    /**
     * Drawn once per instance, so every execute of one use case object shares the same value.
     */
    val ruid: String = UUID.randomUUID().toString()

    init {
        coreInject(SdkCore.ServiceLocator.getInstance().component().dependencyComponentBuilder().build())
    }

    protected abstract fun coreInject(component: DependencyComponent)

    /**
     * Every log call starts from this category and merges any extra category into it.
     */
    protected abstract fun coreCategory(): Logger2.LogCategory

    /**
     * Returning null is treated like invalid input: execute throws RequestValidationException, and
     * the result is Cancelled instead of running perform.
     */
    protected abstract suspend fun prepare(param: P): R?

    protected abstract suspend fun perform(request: R): Resource<O>

    /** The event tracked with each result; none by default. */
    protected open fun trackingEvent(): AnalyticsEvent.AnalyticsEventName? = null

    /**
     * Entries with null values are dropped, and a response_info key here is overwritten by the one
     * track builds.
     */
    protected open suspend fun endTrackingParams(result: Resource<O>): Map<String, Any?>? = null

    /**
     * Read once per execute call, when flowOn is applied; prepare, perform and tracking run on it,
     * not on the collector's dispatcher.
     */
    open fun ioDispatcher(): CoroutineDispatcher = Dispatchers.IO

    /**
     * The flow is cold: each collection reruns prepare and perform. A good run emits
     * LoadingResource and then perform's result; a null from prepare emits LoadingResource and
     * then Cancelled.
     */
    fun execute(param: P): Flow<Resource<O>> = flow<Resource<O>> {
        // Each collection overwrites this shared field, so with two collections at once it holds
        // whichever started last.
        collector = this
        emit(Resource.LoadingResource)
        val request = prepare(param)
            ?: throw RequestValidationException("Invalid input: $param")
        emitResult(perform(request))
    }.catch { exception ->
        exception.logException()
        // A RequestValidationException thrown by prepare or by perform both end as Cancelled.
        if (exception is RequestValidationException) {
            emitResult(handleRequestException(exception))
        } else {
            log(Logger2.LogLevel.ERROR, "Exception caught: ${exception.message}", exception)
            // Every other upstream exception, whatever its cause, is reported as the same network
            // error code with the NETWORK param.
            emitResult(
                Resource.ErrorResource(
                    ErrorDetail(ErrorCode.NETWORK_ERROR_CODE, params = arrayOf(ErrorParam(ErrorParamKey.ErrorParamKeys.NETWORK)))
                )
            )
        }
    }.flowOn(ioDispatcher())

    /**
     * The tracking event is sent before the result reaches the collector, so slow tracking delays
     * delivery.
     */
    private suspend fun FlowCollector<Resource<O>>.emitResult(result: Resource<O>) {
        trackingEvent()?.let { event -> track(event, result) }
        emit(result)
    }

    private suspend fun track(event: AnalyticsEvent.AnalyticsEventName, result: Resource<O>) {
        val info = HashMap<String, Any>()
        // LoadingResource and any other unmatched type leave info empty.
        when (result) {
            is Resource.ResourceSuccess -> {
                info["status"] = AnalyticsEvent.TrackingStatus.SUCCESS.value()
                // remote is filled only when the success data is a ModelInfoImpl with a source;
                // otherwise it is an empty string.
                info["remote"] = ((result.data as? ModelInfoImpl)?.source?.value()) ?: ""
                info["error_code"] = ""
            }
            is Resource.Failed -> {
                // report is called on the error before the event is built.
                result.error.report()
                info["status"] = AnalyticsEvent.TrackingStatus.FAILED.value()
                info["remote"] = ""
                info["error_code"] = result.error.errorCode
            }
            is Resource.EmptyResource -> {
                // An EmptyResource is tracked as CANCELED.
                info["status"] = AnalyticsEvent.TrackingStatus.CANCELED.value()
                info["remote"] = ""
                info["error_code"] = ""
            }
            else -> {}
        }
        val params = HashMap<String, Any>()
        endTrackingParams(result)?.forEach { (k, v) -> if (v != null) params[k] = v }
        // Set after the subclass params, so it wins over a response_info key from
        // endTrackingParams.
        params["response_info"] = GsonUtils.toJson(info)
        // A failing analytics call is only logged as WARN; the result is still emitted.
        try {
            VGSDKAnalytics.customEvent(event, params)
        } catch (e: Exception) {
            log(Logger2.LogLevel.WARN, "Tracking ${event.value} failed", e)
        }
    }

    /** A request that could not be built is answered Cancelled, with the reason. */
    open suspend fun handleRequestException(exception: RequestValidationException): Resource<O> {
        log(Logger2.LogLevel.ERROR, "Invalid request: ${exception.message}")
        // The exception's own ErrorDetail is preferred; without one, NOCODE carries the exception
        // message.
        return Resource.Cancelled(exception.errorDetail ?: ErrorDetail(ErrorCode.NOCODE, exception.message))
    }

    open fun cancel() {
        repositories.forEach { it.cancel() }
    }

    open fun setLifecycle(lifecycle: Lifecycle) {
        repositories.forEach { it.setLifecycle(lifecycle) }
    }

    open fun bindLifecycle(lifecycle: Lifecycle) = setLifecycle(lifecycle)

    /** The context background work of the use case runs in. */
    fun scope(): CoroutineContext = SupervisorJob() + Dispatchers.IO
    /**
     * This and executionContext both return scope(), so each call builds a fresh SupervisorJob on
     * Dispatchers.IO.
     */
    fun dispatcher(): CoroutineContext = scope()
    fun executionContext(): CoroutineContext = scope()

    /**
     * For example, category X merges into coreCategory() before logging. VERBOSE, DEBUG and INFO
     * drop the throwable; only WARN and ERROR pass it on.
     */
    fun log(level: Logger2.LogLevel, message: String, throwable: Throwable? = null, category: Logger2.LogCategory? = null) {
        val base = coreCategory()
        val cat = if (category != null) base.merge(category) else base
        when (level) {
            Logger2.LogLevel.VERBOSE -> Logger2.log2.verbose(cat, message)
            Logger2.LogLevel.DEBUG -> Logger2.log2.debug(cat, message)
            Logger2.LogLevel.INFO -> Logger2.log2.info(cat, message)
            Logger2.LogLevel.WARN -> Logger2.log2.warn(cat, message, throwable)
            Logger2.LogLevel.ERROR -> Logger2.log2.error(cat, message, throwable)
        }
    }

    /**
     * These overloads map the level by enum name through valueOf, so a name missing from
     * Logger2.LogLevel throws IllegalArgumentException. They never pass a category, so only
     * coreCategory() is used.
     */
    fun log(level: Logger2.Level, message: String, throwable: Throwable? = null) =
        log(Logger2.LogLevel.valueOf(level.name), message, throwable)

    fun log(level: LoggingLevel, message: String, throwable: Throwable? = null) =
        log(Logger2.LogLevel.valueOf(level.name), message, throwable)

    fun log(level: Logger.LogLevel, message: String, throwable: Throwable? = null) =
        log(Logger2.LogLevel.valueOf(level.name), message, throwable)

    /** A child category [name] of [parent], under the names the use cases call it by. */
    fun create(name: String, baseCategory: Logger2.LogCategory): Logger2.LogCategory = baseCategory.child(name)
    /**
     * This and the four functions below all do the same as create: parent.child(name).
     */
    fun createTag(name: String, parent: Logger2.LogCategory): Logger2.LogCategory = parent.child(name)
    fun subTag(name: String, parent: Logger2.LogCategory): Logger2.LogCategory = parent.child(name)
    fun childCategory(name: String, parent: Logger2.LogCategory): Logger2.LogCategory = parent.child(name)
    fun createLogCategory(name: String, parent: Logger2.LogCategory): Logger2.LogCategory = parent.child(name)
    fun useCaseLogCategory(name: String, parent: Logger2.LogCategory): Logger2.LogCategory = parent.child(name)
}
