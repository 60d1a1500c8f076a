/*
 * Loads and shows Meta Audience Network interstitial, rewarded video and rewarded interstitial ads
 * for this SDK's ad use-case pipeline. validate takes the request out of the use-case params.
 * execute picks a show method by the request's subtype, logs by the kind of Resource it gets back,
 * and returns that Resource. Each show method creates the ad and starts loading it with a listener
 * that shows the ad once it loads and destroys it on close or error. The method then returns
 * ResourceSuccess at once, without waiting for any of those callbacks, so success means only that
 * loading was started.
 */
package vng.com.sdk.internal.core.domain.usecases

import android.content.Context
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.facebook.ads.RewardData
import com.facebook.ads.RewardedInterstitialAd
import com.facebook.ads.RewardedInterstitialAdListener
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.RewardedVideoAdListener
import javax.inject.Inject
import javax.inject.Singleton
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.domain.requests.MetaAudienceNetworkRequest
import vng.com.sdk.internal.core.domain.requests.MetaAudienceNetworkShowInterstitial
import vng.com.sdk.internal.core.domain.requests.MetaAudienceNetworkShowRewardedInterstitial
import vng.com.sdk.internal.core.domain.requests.MetaAudienceNetworkShowRewardedVideo
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.resources.Resource.CancelledResource
import vng.com.sdk.internal.core.domain.resources.Resource.EmptyResource
import vng.com.sdk.internal.core.domain.resources.Resource.ErrorResource
import vng.com.sdk.internal.core.domain.resources.Resource.FailureResource
import vng.com.sdk.internal.core.domain.resources.Resource.ResourceSuccess
import vng.com.sdk.internal.core.domain.usecases.interfaces.AdUseCaseBase
import vng.com.sdk.internal.core.domain.usecases.interfaces.MetaAudienceNetworkUseCaseParams
import vng.com.sdk.internal.core.domain.usecases.interfaces.UseCaseResult
import vng.com.sdk.internal.core.helper.logging.LogCategory
import vng.com.sdk.internal.core.helper.logging.LogLevel
import vng.com.sdk.internal.core.toData

@Singleton
internal class MetaAudienceNetworkUseCaseImpl @Inject constructor(
    private val appContext: Context,
) : AdUseCaseBase<MetaAudienceNetworkUseCaseParams<MetaAudienceNetworkRequest>, MetaAudienceNetworkRequest>() {

    /**
     * This tag is the category under which every log call in this class is written.
     */
    override fun logCategory() =
        Tag.of("MetaAudienceNetwork", LogCategory.Default.instance())

    override fun inject(component: DependencyComponent) {
        component.inject(this)
    }

    override suspend fun validate(
        useCaseParam: MetaAudienceNetworkUseCaseParams<MetaAudienceNetworkRequest>,
    ): MetaAudienceNetworkRequest {
        log(LogLevel.DEBUG, "🧩 Validating MetaAudienceNetwork params...")
        log(LogLevel.DEBUG, "📦 Param[useCaseParam]: ${useCaseParam.toJsonPretty()}")

        // The request is passed through unchanged and none of its fields are checked here, so an
        // empty placementId or userID reaches the ad SDK as given.
        val request = useCaseParam.request()

        log(LogLevel.INFO, "✅ Validation completed — using provided request: ${request.toJsonPretty()}")

        return request
    }

    override suspend fun execute(
        request: MetaAudienceNetworkRequest,
    ): Resource<UseCaseResult> {
        log(LogLevel.DEBUG, "🧩 Executing MetaAudienceNetwork request...")
        log(LogLevel.DEBUG, "📦 Param[request]: ${request.toJsonPretty()}")

        // Each of the three show methods builds and returns only ResourceSuccess, so for those
        // subtypes the result does not depend on whether the ad later loads or fails.
        val resource: Resource<UseCaseResult> = when (request) {
            is MetaAudienceNetworkShowInterstitial ->
                showInterstitial(request)

            is MetaAudienceNetworkShowRewardedVideo ->
                showRewardedVideo(request)

            is MetaAudienceNetworkShowRewardedInterstitial ->
                showRewardedInterstitial(request)

            else -> {
                // Any other request subtype gets EmptyResource, which matches the empty else
                // below, so only the closing log line records it.
                EmptyResource()
            }
        }

        when (resource) {
            is ResourceSuccess -> {
                resource.toData()
                log(LogLevel.INFO, "✅ MetaAudienceNetwork executed successfully")
            }

            is ErrorResource -> {
                val detail = resource.detail()
                log(LogLevel.ERROR, "❌ MetaAudienceNetwork execution failed: $detail")
            }

            is FailureResource -> {
                val detail = resource.detail()
                log(LogLevel.ERROR, "❌ MetaAudienceNetwork execution failed: $detail")
            }

            is CancelledResource -> {
                val detail = resource.detail()
                log(LogLevel.ERROR, "❌ MetaAudienceNetwork execution failed: $detail")
            }

            else -> {}
        }

        // The Resource is logged and returned as it is, with no conversion.
        log(LogLevel.INFO, "🏁 Finished executing MetaAudienceNetwork with result: $resource")

        return resource
    }

    private fun showInterstitial(
        request: MetaAudienceNetworkShowInterstitial,
    ): Resource<UseCaseResult> {
        log(LogLevel.DEBUG, "🧩 Showing MetaAudienceNetwork interstitial...")
        log(LogLevel.DEBUG, "📦 Param[request]: ${request.toJsonPretty()}")

        // The ad is built from the request's own context, not the injected one, and is held only
        // in this local variable and the listener closure below.
        val interstitialAd = InterstitialAd(request.context, request.placementId)
        // loadAd returns before the ad has loaded; the listener callbacks run later, after this
        // method has already returned its result.
        interstitialAd.loadAd(
            interstitialAd.buildLoadAdConfig()
                .withAdListener(object : InterstitialAdListener {
                    // The ad is displayed as soon as it has finished loading.
                    override fun onAdLoaded(ad: Ad?) {
                        // The ad is shown from the load callback, whenever loading finishes, with
                        // no further call needed from the caller.
                        interstitialAd.show()
                    }

                    override fun onInterstitialDisplayed(ad: Ad?) {}

                    override fun onInterstitialDismissed(ad: Ad?) {
                        // The ad is destroyed once the user dismisses it, which releases it after
                        // a normal display.
                        interstitialAd.destroy()
                    }

                    override fun onError(ad: Ad?, adError: AdError?) {
                        // A load or display error only destroys the ad; nothing about the error
                        // reaches the Resource this method returns.
                        interstitialAd.destroy()
                    }

                    override fun onAdClicked(ad: Ad?) {}

                    override fun onLoggingImpression(ad: Ad?) {}
                })
                .build()
        )

        // The result is created right after loading starts, so it is success even if the ad later
        // fails to load or is never shown.
        val result = ResourceSuccess(-1, "", UseCaseResult.InterstitialResult)
        result.toData()

        log(LogLevel.INFO, "✅ MetaAudienceNetwork interstitial shown successfully")
        log(LogLevel.INFO, "🏁 Finished showing MetaAudienceNetwork interstitial with result: $result")

        return result
    }

    private fun showRewardedVideo(
        request: MetaAudienceNetworkShowRewardedVideo,
    ): Resource<UseCaseResult> {
        log(LogLevel.DEBUG, "🧩 Showing MetaAudienceNetwork rewarded video...")
        log(LogLevel.DEBUG, "📦 Param[request]: ${request.toJsonPretty()}")

        // The rewarded video follows the same pattern as the interstitial: build the ad, load it
        // with a listener, and return at once.
        val rewardedVideoAd = RewardedVideoAd(request.context, request.placementId)
        rewardedVideoAd.loadAd(
            rewardedVideoAd.buildLoadAdConfig()
                .withAdListener(object : RewardedVideoAdListener {
                    // The ad is displayed as soon as it has finished loading.
                    override fun onAdLoaded(ad: Ad?) {
                        // As with the interstitial, the video is shown as soon as its load
                        // completes.
                        rewardedVideoAd.show()
                    }

                    // Completion of the video is ignored here, so the caller gets no signal that
                    // the reward was earned.
                    override fun onRewardedVideoCompleted() {}

                    override fun onRewardedVideoClosed() {
                        rewardedVideoAd.destroy()
                    }

                    override fun onError(ad: Ad?, adError: AdError?) {
                        // Errors destroy the ad and are not passed back to the caller.
                        rewardedVideoAd.destroy()
                    }

                    override fun onAdClicked(ad: Ad?) {}

                    override fun onLoggingImpression(ad: Ad?) {}
                })
                .withFailOnCacheFailureEnabled(true)
                .withRewardData(RewardData(request.userID, request.currency))
                .build()
        )

        // This success is returned before the video loads, just like the interstitial result, and
        // it does not mean the reward was granted.
        val result = ResourceSuccess(-1, "", UseCaseResult.RewardedVideoResult)
        result.toData()

        log(LogLevel.INFO, "✅ MetaAudienceNetwork rewarded video shown successfully")
        log(LogLevel.INFO, "🏁 Finished showing MetaAudienceNetwork rewarded video with result: $result")

        return result
    }

    private fun showRewardedInterstitial(
        request: MetaAudienceNetworkShowRewardedInterstitial,
    ): Resource<UseCaseResult> {
        log(LogLevel.DEBUG, "🧩 Showing MetaAudienceNetwork rewarded interstitial...")
        log(LogLevel.DEBUG, "📦 Param[request]: ${request.toJsonPretty()}")

        // The rewarded interstitial follows the same load-then-show-on-load pattern as the
        // rewarded video.
        val rewardedInterstitialAd = RewardedInterstitialAd(request.context, request.placementId)
        rewardedInterstitialAd.loadAd(
            rewardedInterstitialAd.buildLoadAdConfig()
                .withAdListener(object : RewardedInterstitialAdListener {
                    // The ad is displayed as soon as it has finished loading.
                    override fun onAdLoaded(ad: Ad?) {
                        rewardedInterstitialAd.show()
                    }

                    // Reward completion is not forwarded, so this flow tells the caller nothing
                    // about whether a reward was earned.
                    override fun onRewardedInterstitialCompleted() {}

                    override fun onRewardedInterstitialClosed() {
                        rewardedInterstitialAd.destroy()
                    }

                    override fun onError(ad: Ad?, adError: AdError?) {
                        // Errors destroy the ad without changing the result returned below.
                        rewardedInterstitialAd.destroy()
                    }

                    override fun onAdClicked(ad: Ad?) {}

                    override fun onLoggingImpression(ad: Ad?) {}
                })
                .withFailOnCacheFailureEnabled(true)
                .withRewardData(RewardData(request.userID, request.currency))
                .build()
        )

        // This result is also returned before the ad loads, so it only confirms that loading was
        // started.
        val result = ResourceSuccess(-1, "", UseCaseResult.RewardedInterstitialResult)
        result.toData()

        log(LogLevel.INFO, "✅ MetaAudienceNetwork rewarded interstitial shown successfully")
        log(LogLevel.INFO, "🏁 Finished showing MetaAudienceNetwork rewarded interstitial with result: $result")

        return result
    }
}
