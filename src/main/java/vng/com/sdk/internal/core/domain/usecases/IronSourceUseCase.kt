/*
 * Runs IronSource mediation SDK operations for a logged-in player: it initializes the SDK, pushes
 * network metadata, sets dynamic user IDs, starts ad-quality tracking and shows rewarded videos.
 * Each request first passes validateParams, which awaits the user config and rejects callers
 * without user info. execute then picks a private handler by the request's concrete type.
 * initState and rewardedVideoListener are shared by the handlers: initIronSource reads the state
 * to decide whether to run the SDK init or reuse its outcome, and showRewardVideo will only reach
 * the SDK when that state is SUCCEED.
 */
package vng.com.sdk.internal.core.domain.usecases

import android.content.Context
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceLoggerManager
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.suspendCoroutine
import vng.com.sdk.R
import vng.com.sdk.core.data.models.IronAdapter
import vng.com.sdk.core.interfaces.PassLevelPlayRewardedVideoListener
import vng.com.sdk.internal.core.ResultUnwrapper
import vng.com.sdk.internal.core.data.models.ErrorDetail
import vng.com.sdk.internal.core.data.models.GameInfo
import vng.com.sdk.internal.core.data.models.IronSourceInfo
import vng.com.sdk.internal.core.data.models.UserConfig
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.domain.requests.IronSourceDynamicUserIdRequest
import vng.com.sdk.internal.core.domain.requests.IronSourceInitAdQualityRequest
import vng.com.sdk.internal.core.domain.requests.IronSourceInitRequest
import vng.com.sdk.internal.core.domain.requests.IronSourceRequest
import vng.com.sdk.internal.core.domain.requests.IronSourceSetAdapterRequest
import vng.com.sdk.internal.core.domain.requests.IronSourceShowRewardVideoRequest
import vng.com.sdk.internal.core.domain.requests.RequestValidationException
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.interfaces.IronSourceResult
import vng.com.sdk.internal.core.domain.usecases.interfaces.IronSourceUseCaseParams
import vng.com.sdk.internal.core.domain.usecases.interfaces.UseCase2
import vng.com.sdk.internal.core.enums.ErrorCode
import vng.com.sdk.internal.core.helper.AsyncValue
import vng.com.sdk.internal.core.helper.Logger2
import vng.com.sdk.internal.core.helper.extensions.awaitValue
import vng.com.sdk.internal.core.helper.extensions.getString
import vng.com.sdk.internal.core.helper.extensions.toJsonString

/**
 * Singleton-scoped, so initState and rewardedVideoListener persist across every request handled in
 * the process.
 */
@Singleton
internal class IronSourceUseCase @Inject constructor(
    private val appContext: Context,
    private val gameInfo: GameInfo,
    private val ironSourceInfo: IronSourceInfo?,
    private val userConfig: AsyncValue<UserConfig>
) : UseCase2<IronSourceUseCaseParams<IronSourceRequest>, IronSourceRequest, IronSourceResult>() {

    /**
     * Starts at NON, which means no init outcome is known yet; initIronSource and showRewardVideo
     * both branch on it.
     */
    internal var initState = InitState.NON
    /**
     * When non-null, it receives onFailed before showRewardVideo returns any failure; while null,
     * those failures are only logged.
     */
    internal var rewardedVideoListener: PassLevelPlayRewardedVideoListener? = null
    private val tag = "IronSource-UseCase"

    /**
     * Only changes the SDK logger when debug logging is on, passing level 0 to both the "console"
     * and "publisher" loggers; otherwise the SDK's own defaults stay.
     */
    private fun configureLogger() {
        if (Logger2.isDebugEnabled()) {
            IronSourceLoggerManager.getLogger().setLoggerDebugLevel("console", 0)
            IronSourceLoggerManager.getLogger().setLoggerDebugLevel("publisher", 0)
        }
    }

    /**
     * Always reports success because nothing from the SDK call is checked; a null ironSource
     * section in gameInfo passes a null app key straight through.
     */
    private fun initAdQuality(): Resource<IronSourceResult.AdQualityInitResult> {
        log(Logger2.Level.DEBUG, "\ud83e\udde9 Initializing IronSource ad quality...")
        IronSourceAdQuality.getInstance().initialize(appContext, gameInfo.ironSource?.appKey)
        val result = Resource.Success(1, "", IronSourceResult.AdQualityInitResult)
        ResultUnwrapper.unwrap(result)
        log(Logger2.Level.INFO, "\u2705 IronSource ad quality initialized successfully")
        log(Logger2.Level.INFO, "\ud83c\udfc1 Finished initializing IronSource ad quality with result: $result")
        return result
    }

    override fun getLogType(): Logger2.LogCategory {
        return Logger2.LogCategory("IronSource")
    }

    override fun inject(component: DependencyComponent) {
        component.inject(this)
    }

    /**
     * Suspends until the user config is available, so a request can wait here before any SDK work
     * begins.
     */
    override suspend fun validateParams(useCaseParam: IronSourceUseCaseParams<IronSourceRequest>): IronSourceRequest {
        log(Logger2.Level.DEBUG, "\ud83e\udde9 Validating IronSource params...")
        log(Logger2.Level.DEBUG, "\ud83d\udce6 Param[useCaseParam]: ${useCaseParam.toJsonPretty()}")
        // A missing userInfo fails the whole request with a localized login-required message
        // instead of a Resource.
        if (userConfig.awaitValue().userInfo == null) {
            log(Logger2.Level.ERROR, "\u274c IronSource validation failed: user not logged in")
            throw RequestValidationException(R.string.needLoginToUseFeatureMessage.getString())
        }
        val param = useCaseParam.ensureNotNull()
        log(
            Logger2.Level.INFO,
            "\u2705 Validation completed \u2014 using provided request: ${param.toJsonPretty()}"
        )
        return param
    }

    /**
     * Dispatch is by runtime type; any IronSourceRequest subtype not listed falls through to
     * Resource.Idle without touching the SDK.
     */
    override suspend fun execute(request: IronSourceRequest): Resource<IronSourceResult> {
        log(Logger2.Level.DEBUG, "\ud83e\udde9 Executing IronSource request...")
        log(Logger2.Level.DEBUG, "\ud83d\udce6 Param[request]: ${request.toJsonPretty()}")
        val result: Resource<IronSourceResult> = when (request) {
            is IronSourceInitRequest -> initIronSource(request)
            is IronSourceSetAdapterRequest -> setAdapters(request.adapters)
            is IronSourceShowRewardVideoRequest -> showRewardVideo(request)
            is IronSourceDynamicUserIdRequest -> setDynamicUserId(request)
            is IronSourceInitAdQualityRequest -> initAdQuality()
            else -> Resource.Idle()
        }
        log(Logger2.Level.INFO, "\ud83c\udfc1 Finished executing IronSource with result: $result")
        return result
    }

    /**
     * Hands the ID to the SDK unchecked and always returns DynamicUserIdResult.
     */
    private fun setDynamicUserId(request: IronSourceDynamicUserIdRequest): Resource<IronSourceResult.DynamicUserIdResult> {
        log(Logger2.Level.DEBUG, "\ud83e\udde9 Setting IronSource dynamic user ID...")
        log(Logger2.Level.DEBUG, "\ud83d\udce6 Param[userId]: ${request.getUserId()}")
        IronSource.setDynamicUserId(request.getUserId())
        val result = Resource.Success(1, "", IronSourceResult.DynamicUserIdResult)
        ResultUnwrapper.unwrap(result)
        log(Logger2.Level.INFO, "\u2705 IronSource dynamic user ID set successfully")
        log(Logger2.Level.INFO, "\ud83c\udfc1 Finished setting IronSource dynamic user ID with result: $result")
        return result
    }

    /**
     * Three outcomes: a cached SUCCEED or FAILED state returns right away without calling
     * IronSource.init again, and NON runs the full asynchronous init.
     */
    private suspend fun initIronSource(request: IronSourceInitRequest): Resource<IronSourceResult> {
        log(Logger2.Level.DEBUG, "\ud83e\udde9 Initializing IronSource...")
        log(Logger2.Level.DEBUG, "\ud83d\udce6 Param[request]: ${request.toJsonPretty()}")
        val user = userConfig.awaitValue().userInfo
        // Runs on every init request, even when the state is cached, so a later login's user ID
        // still reaches the SDK; a null userInfo sets a null ID.
        IronSource.setUserId(user?.userId)
        val result: Resource<IronSourceResult> = when (initState) {
            InitState.SUCCEED -> Resource.Success(1, "", IronSourceResult.InitSucceeded)
            // A cached failure is still wrapped in Resource.Success, carrying an InitFailed
            // payload rather than a Failure resource.
            InitState.FAILED -> Resource.Success(1, "", IronSourceResult.InitFailed("Init Failed"))
            else -> {
                configureLogger()
                // Global metadata has to be set before IronSource.init, so it is applied while the
                // state is NON, ahead of the init call.
                ironSourceInfo?.metaData?.forEach { setMetaData(it) }
                // Suspends until one of the listeners resumes with the init result
                suspendCoroutine<Resource.Success<IronSourceResult>> {
                    // Registers the rewarded-video listener and the init listener with one shared
                    // continuation; since a continuation may resume only once, only the first
                    // resume delivers the result.
                    IronSource.setLevelPlayRewardedVideoListener(
                        RewardedVideoListenerAdapter(
                            this, it
                        )
                    )
                    IronSource.init(request.activity, gameInfo.ironSource?.appKey, InitListenerAdapter(this, it))
                }
            }
        }
        // Only Success results carry an init payload, so only they are logged as succeeded or
        // failed.
        if (result is Resource.Success) {
            when (val data = ResultUnwrapper.unwrap(result)) {
                is IronSourceResult.InitSucceeded ->
                    log(Logger2.Level.INFO, "\u2705 IronSource initialized successfully")
                is IronSourceResult.InitFailed ->
                    log(Logger2.Level.ERROR, "\u274c IronSource initialization failed: ${data.message}")
            }
        }
        log(Logger2.Level.INFO, "\ud83c\udfc1 Finished initializing IronSource with result: $result")
        return result
    }

    private fun showRewardVideo(
        request: IronSourceShowRewardVideoRequest,
    ): Resource<IronSourceResult> {
        log(Logger2.Level.DEBUG, "\ud83e\udde9 Showing IronSource reward video...")
        log(Logger2.Level.DEBUG, "\ud83d\udce6 Param[request]: ${request.toJsonPretty()}")
        // The when is exhaustive over the three states. Only SUCCEED calls the SDK, and every
        // failure path tells rewardedVideoListener before returning NOCODE.
        val result: Resource<IronSourceResult> = when (initState) {
            InitState.SUCCEED -> {
                IronSource.shouldTrackNetworkState(appContext, request.rewardVideoConfig.getTrackNetworkState())
                // A null placement info gives a null name, which never equals the requested name,
                // so an unknown placement takes the failure branch.
                val rewardedVideoPlacementInfo =
                    IronSource.getRewardedVideoPlacementInfo(request.rewardVideoConfig.getPlacementName())
                if (rewardedVideoPlacementInfo?.getPlacementName() == request.rewardVideoConfig
                        .getPlacementName()
                ) {
                    // A capped placement is refused here rather than being passed to
                    // showRewardedVideo.
                    if (!IronSource.isRewardedVideoPlacementCapped(request.rewardVideoConfig.getPlacementName())) {
                        IronSource.showRewardedVideo(request.rewardVideoConfig.getPlacementName())
                        // Success means only that the show call was issued; playback and reward
                        // events arrive later through the SDK listener.
                        Resource.Success(1, "", IronSourceResult.RewardVideoShownResult)
                    } else {
                        rewardedVideoListener?.onFailed()
                        Resource.Failure(ErrorDetail(ErrorCode.NOCODE))
                    }
                } else {
                    rewardedVideoListener?.onFailed()
                    Resource.Failure(ErrorDetail(ErrorCode.NOCODE))
                }
            }

            InitState.FAILED -> {
                rewardedVideoListener?.onFailed()
                Resource.Failure(ErrorDetail(ErrorCode.NOCODE))
            }

            InitState.NON -> {
                rewardedVideoListener?.onFailed()
                Resource.Failure(
                    ErrorDetail(
                        ErrorCode.NOCODE,
                        "The IronSource has not been initialized, make sure to call PASS.initIronSource first."
                    )
                )
            }
        }
        // These checks are separate ifs, but the when above only builds Success or Failure, so at
        // most one of them matches.
        if (result is Resource.Success) {
            ResultUnwrapper.unwrap(result)
            log(Logger2.Level.INFO, "\u2705 IronSource reward video shown successfully")
        }
        if (result is Resource.Failure) {
            log(Logger2.Level.ERROR, "\u274c Failed to show IronSource reward video: ${result.error}")
        }
        if (result is Resource.NetworkFailure) {
            log(Logger2.Level.ERROR, "\u274c Failed to show IronSource reward video: ${result.error}")
        }
        if (result is Resource.ExceptionFailure) {
            log(Logger2.Level.ERROR, "\u274c Failed to show IronSource reward video: ${result.error}")
        }
        log(Logger2.Level.INFO, "\ud83c\udfc1 Finished showing IronSource reward video with result: $result")
        return result
    }

    /**
     * Adapter config is looked up by tag. An adapter with no matching entry in adapterMetaData is
     * skipped entirely, including its own defineMetaData values, and a null ironSourceInfo means
     * nothing is set while success is still returned.
     */
    private fun setAdapters(ironAdapters: List<IronAdapter>): Resource<IronSourceResult> {
        log(Logger2.Level.DEBUG, "\ud83e\udde9 Setting IronSource adapters...")
        log(Logger2.Level.DEBUG, "\ud83d\udce6 Param[ironAdapters]: ${ironAdapters.toJsonString()}")
        ironAdapters.forEach { adapter ->
            ironSourceInfo?.adapterMetaData?.get(adapter.getTag())?.let { configDictionary ->
                configDictionary.forEach {
                    setMetaData(it)
                }
                // An adapter's own metadata is applied after the configured entries, so for a
                // shared key the SDK receives the adapter's value last.
                adapter.defineMetaData()?.forEach { setMetaData(it) }
                adapter.defineMetaDataList()?.forEach { setMetaData(it) }
            }
        }
        val result = Resource.Success(1, "", IronSourceResult.AdaptersSetResult)
        ResultUnwrapper.unwrap(result)
        log(Logger2.Level.INFO, "\u2705 IronSource adapters set successfully")
        log(Logger2.Level.INFO, "\ud83c\udfc1 Finished setting IronSource adapters with result: $result")
        return result
    }

    /**
     * Only String and List values reach the SDK; any other type, such as an Int, is silently
     * dropped. Lists are cast to List<String> without checking their elements, so an entry like
     * "k" to listOf("a", "b") goes to the list overload.
     */
    @Suppress("UNCHECKED_CAST")
    private fun setMetaData(entry: Map.Entry<String, Any>) {
        when (val value = entry.value) {
            is String -> IronSource.setMetaData(
                entry.key,
                value
            )

            is List<*> -> IronSource.setMetaData(
                entry.key,
                value as List<String>
            )
        }
    }

    /**
     * NON is the starting value; SUCCEED and FAILED let initIronSource return a cached outcome.
     */
    internal enum class InitState {
        NON,
        SUCCEED,
        FAILED
    }

}
