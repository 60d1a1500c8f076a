/*
 * Routes ad SDK results to two optional callbacks. Init outcomes go to initCallback, and
 * rewarded-video lifecycle outcomes go to rewardedVideoListener, each receiving the fields its
 * variant carries. Both callbacks are settable properties; when the matching one is null, the
 * result is dropped.
 */
package vng.com.sdk.internal.core.broadcastReceiver

import android.content.Context

import vng.com.sdk.core.interfaces.PassInitIronSourceCallback
import vng.com.sdk.core.interfaces.PassLevelPlayRewardedVideoListener
import vng.com.sdk.internal.core.domain.usecases.interfaces.IronSourceResult

/**
 * Rewarded Video Screen Listener:
 * Receive result when show rewarded video.
 */

internal class RewardedVideoReceiver(key: String) :
    KeyedBroadcastReceiver<PageEvent<IronSourceResult>>(key) {

    var initCallback: PassInitIronSourceCallback? = null
    var rewardedVideoListener: PassLevelPlayRewardedVideoListener? = null

    /**
     * False here, while the other receivers keep the base class value.
     */
    override val isRepeating = false

    override fun deliver(context: Context, data: PageEvent<IronSourceResult>) {
        // A null value or any variant not listed reaches else and does nothing; InitFailed and
        // LoadFailed pass no details on to their callbacks.
        when (val result = data.value) {
            // ── Event SDK init (PassInitIronSourceCallback) ───────────────────
            IronSourceResult.InitSucceeded ->
                initCallback?.onComplete()

            is IronSourceResult.InitFailed ->
                initCallback?.onFail()

            // ── Event rewarded video (PassLevelPlayRewardedVideoListener) ───────────
            is IronSourceResult.Available ->
                rewardedVideoListener?.adAvailable(result.adInfo)

            is IronSourceResult.Unavailable ->
                rewardedVideoListener?.adUnavailable()

            is IronSourceResult.Opened ->
                rewardedVideoListener?.adOpened(result.adInfo)

            is IronSourceResult.ShowFailed ->
                rewardedVideoListener?.adShowFailed(result.error, result.adInfo)

            is IronSourceResult.Clicked ->
                rewardedVideoListener?.adClicked(result.placement, result.adInfo)

            is IronSourceResult.Rewarded ->
                rewardedVideoListener?.adRewarded(result.placement, result.adInfo)

            is IronSourceResult.Closed ->
                rewardedVideoListener?.adClosed(result.adInfo)

            is IronSourceResult.LoadFailed ->
                rewardedVideoListener?.failed()

            else -> Unit
        }
    }
}
