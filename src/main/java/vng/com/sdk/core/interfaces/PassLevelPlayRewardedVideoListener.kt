/*
 * The game's listener of rewarded videos.
 */
package vng.com.sdk.core.interfaces

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement

/**
 * Implementers supply every method but failed; IronSource's ad info, placement and error may each
 * arrive null.
 */
interface PassLevelPlayRewardedVideoListener {
    /** The video could not be shown. */
    fun onFailed()

    /**
     * The default just calls onFailed, so either name reaches the same handler.
     */
    fun failed() = onFailed()

    fun adAvailable(adInfo: AdInfo?)
    fun adUnavailable()
    fun adOpened(adInfo: AdInfo?)
    fun adShowFailed(error: IronSourceError?, adInfo: AdInfo?)
    fun adClicked(placement: Placement?, adInfo: AdInfo?)
    fun adRewarded(placement: Placement?, adInfo: AdInfo?)
    fun adClosed(adInfo: AdInfo?)
}
