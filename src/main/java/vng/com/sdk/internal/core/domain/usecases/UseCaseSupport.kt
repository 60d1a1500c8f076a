/*
 * Helpers of the use cases in this package: log categories, JSON printing, and the IronSource
 * listeners that carry the SDK's answers back to IronSourceUseCase.
 */
package vng.com.sdk.internal.core.domain.usecases

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement
import com.ironsource.mediationsdk.sdk.InitializationListener
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.broadcastReceiver.BroadcastHelper
import vng.com.sdk.internal.core.broadcastReceiver.PageEvent
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.interfaces.IronSourceResult
import vng.com.sdk.internal.core.helper.Logger2
import vng.com.sdk.internal.core.helper.gson.GsonUtils
import vng.com.sdk.internal.core.helper.logging.LogCategory as LoggingCategory

/**
 * Because the receiver is Any?, this can be called on a null reference. Whatever it returns comes
 * from GsonUtils.toJsonPretty.
 */
fun Any?.toJsonPretty(): String = GsonUtils.toJsonPretty(this)

object LogTagFactory {
    @JvmStatic
    fun create(name: String, parent: Logger2.LogCategory): Logger2.LogCategory = parent.child(name)
}

object Tag {
    @JvmStatic
    fun of(name: String, parent: Logger2.LogCategory): Logger2.LogCategory = parent.child(name)

    /**
     * This overload does not call child. It builds a new category from the parent's name, a dot
     * and the child's name, so "core" and "boot" give "core.boot".
     */
    @JvmStatic
    fun of(name: String, parent: LoggingCategory): LoggingCategory = LoggingCategory(parent.name + "." + name)
}

/** Ends the init wait: IronSource is ready. */
internal class InitListenerAdapter(
    private val useCase: IronSourceUseCase,
    private val continuation: Continuation<Resource.Success<IronSourceResult>>,
) : InitializationListener {
    override fun onInitializationComplete() {
        // initState is set before the continuation is resumed, so code that carries on after the
        // wait already sees SUCCEED. A Continuation can be resumed only once; a second call throws
        // IllegalStateException.
        useCase.initState = IronSourceUseCase.InitState.SUCCEED
        continuation.resume(Resource.Success(1, "", IronSourceResult.InitSucceeded))
    }
}

/** Passes IronSource's rewarded-video events on to whoever waits for them (a RewardedVideoReceiver under [ACTION]). */
internal class RewardedVideoListenerAdapter(
    private val useCase: IronSourceUseCase,
    @Suppress("unused") private val continuation: Continuation<Resource.Success<IronSourceResult>>,
) : LevelPlayRewardedVideoListener {
    /**
     * Each event is logged at DEBUG with the result's class name (for example "Rewarded video:
     * Rewarded"). It is then wrapped in a PageEvent and broadcast under ACTION through the
     * application context.
     */
    private fun send(result: IronSourceResult) {
        useCase.log(Logger2.Level.DEBUG, "Rewarded video: ${result.javaClass.simpleName}")
        BroadcastHelper.instance(SdkCore.getInstance().getAppContext()).sendEvent(PageEvent(result), ACTION)
    }

    /**
     * Each callback wraps its arguments in the matching IronSourceResult and sends it on.
     * Unavailable carries no data because that callback has no arguments.
     */
    override fun onAdAvailable(adInfo: AdInfo?) = send(IronSourceResult.Available(adInfo))
    override fun onAdUnavailable() = send(IronSourceResult.Unavailable)
    override fun onAdOpened(adInfo: AdInfo?) = send(IronSourceResult.Opened(adInfo))
    override fun onAdShowFailed(error: IronSourceError?, adInfo: AdInfo?) = send(IronSourceResult.ShowFailed(error, adInfo))
    override fun onAdClicked(placement: Placement?, adInfo: AdInfo?) = send(IronSourceResult.Clicked(placement, adInfo))
    override fun onAdRewarded(placement: Placement?, adInfo: AdInfo?) = send(IronSourceResult.Rewarded(placement, adInfo))
    override fun onAdClosed(adInfo: AdInfo?) = send(IronSourceResult.Closed(adInfo))

    companion object {
        // A receiver must register for this same string to get the rewarded-video events.
        const val ACTION = "rewarded_video"
    }
}
