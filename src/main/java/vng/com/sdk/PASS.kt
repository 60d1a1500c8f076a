/*
 * The SDK's main entry for the game: start, login, the current user, store products and payment,
 * web pages, support, sharing, rating, translation, logs and ads. Each call goes to the SDK's own
 * parts (the core's use cases and configs); the outside services (store billing, social share, the
 * ad SDKs) are stand-ins in this build that answer "not available", so nothing is ever reported as
 * paid or shared. The screens (login flow, web page, user notification, web support page) are the
 * SDK's own, shown by its SdkActivity.
 */
package vng.com.sdk

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.ironsource.mediationsdk.integration.IntegrationHelper
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement
import com.rendario.galabasesdk.permission.GalaPermissionManager
import com.rendario.galabasesdk.permission.GalaPermissionRequestCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import vng.com.gtsdk.FetchConfigListener
import vng.com.gtsdk.LevelPlayRewardedVideoListener
import vng.com.sdk.core.data.models.CustomerSupportInfo
import vng.com.sdk.core.data.models.GameUser
import vng.com.sdk.core.data.models.IronAdapter
import vng.com.sdk.core.data.models.PaymentInfo
import vng.com.sdk.core.data.models.RewardVideo
import vng.com.sdk.core.data.models.ShareType
import vng.com.sdk.core.data.models.SkuDetails
import vng.com.sdk.core.data.models.TrackingType
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.core.data.models.UserNotificationInfo
import vng.com.sdk.core.data.models.VGSDKGameContext
import vng.com.sdk.core.interfaces.CustomerSupportListener
import vng.com.sdk.core.interfaces.InitIronSourceCallback
import vng.com.sdk.core.interfaces.InitListener
import vng.com.sdk.core.interfaces.LoginListener
import vng.com.sdk.core.enums.SocialType
import vng.com.sdk.core.interfaces.PassInitIronSourceCallback
import vng.com.sdk.core.interfaces.PassLevelPlayRewardedVideoListener
import vng.com.sdk.core.interfaces.PaymentListener
import vng.com.sdk.core.interfaces.ProductListListener
import vng.com.sdk.core.interfaces.RequestPermissionListener
import vng.com.sdk.core.interfaces.ShowPageListener
import vng.com.sdk.core.interfaces.SocialListener
import vng.com.sdk.core.interfaces.TranslateCallback
import vng.com.sdk.core.interfaces.UserNotificationListener
import vng.com.sdk.internal.core.PermissionRegistry
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.ServiceLocator
import vng.com.sdk.internal.core.data.models.PopupLogin
import vng.com.sdk.internal.core.data.models.TranslationType
import vng.com.sdk.internal.core.data.models.UserConfig
import vng.com.sdk.internal.core.domain.remote.executors.PublisherConfig
import vng.com.sdk.internal.core.domain.requests.IronSourceDynamicUserIdRequest
import vng.com.sdk.internal.core.domain.requests.IronSourceInitAdQualityRequest
import vng.com.sdk.internal.core.domain.requests.IronSourceInitRequest
import vng.com.sdk.internal.core.domain.requests.IronSourceRequest
import vng.com.sdk.internal.core.domain.requests.IronSourceSetAdapterRequest
import vng.com.sdk.internal.core.domain.requests.IronSourceShowRewardVideoRequest
import vng.com.sdk.internal.core.domain.requests.TranslateRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.requests.LoginSuccessRequest
import vng.com.sdk.internal.core.domain.usecases.BootUseCase
import vng.com.sdk.internal.core.domain.usecases.CountryUseCase
import vng.com.sdk.internal.core.domain.usecases.interfaces.CountryUseCaseParam
import vng.com.sdk.internal.core.domain.usecases.LoginSuccessUseCase
import vng.com.sdk.internal.core.domain.usecases.PopupLoginUseCase
import vng.com.sdk.internal.core.domain.usecases.interfaces.PopupLoginUseCaseParam
import vng.com.sdk.internal.core.domain.usecases.interfaces.LoginSuccessUseCaseParam
import vng.com.sdk.internal.core.domain.usecases.IronSourceUseCase
import vng.com.sdk.internal.core.domain.usecases.TranslateUseCase
import vng.com.sdk.internal.core.domain.usecases.VerifyReceiptInfoUseCase
import vng.com.sdk.internal.core.domain.usecases.interfaces.VerifyReceiptInfoUseCaseParam
import vng.com.sdk.internal.core.data.models.VerifyReceiptResult
import vng.com.sdk.internal.core.domain.usecases.interfaces.BootInfoUseCaseParam
import vng.com.sdk.internal.core.domain.usecases.interfaces.IronSourceUseCaseParams
import vng.com.sdk.internal.core.domain.usecases.interfaces.TranslateUseCaseParam
import vng.com.sdk.internal.core.domain.usecases.interfaces.IronSourceResult
import vng.com.sdk.internal.core.broadcastReceiver.BroadcastHelper
import vng.com.sdk.internal.core.broadcastReceiver.PageEvent
import vng.com.sdk.internal.core.broadcastReceiver.RewardedVideoReceiver
import vng.com.sdk.internal.core.domain.usecases.RewardedVideoListenerAdapter
import vng.com.sdk.internal.core.platform.AuthPlatform
import vng.com.sdk.internal.core.social.SocialManager
import vng.com.sdk.internal.core.helper.extensions.await
import vng.com.sdk.internal.core.ui.SdkActivity

object PASS {

    private const val TAG = "PASS"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private fun locator(): ServiceLocator = SdkCore.getInstance().locator

    /** The first result of [flow] that is not a loading state, handed to [onResult] on the main thread. */
    private fun <O> collect(flow: Flow<Resource<O>>, onResult: (Resource<O>) -> Unit) {
        scope.launch { onResult(flow.first { it !is Resource.ResourceLoading }) }
    }

    private fun Resource<*>.errorMessage(): String =
        (this as? Resource.Failed<*>)?.error?.message ?: toString()

    private fun Resource<*>.errorCode(): Int =
        (this as? Resource.Failed<*>)?.error?.errorCode?.toIntOrNull() ?: -1

    /**
     * Starts the SDK: its core for this application, the permissions it and the game ask for, then
     * the boot config and the device's country from the publisher's server.
     */
    @JvmStatic
    fun init(activity: Activity, permissions: ArrayList<String>, listener: InitListener) {
        SdkCore.init(activity)
        requestPermission(permissions, object : RequestPermissionListener {
            override fun onSuccess() = Unit
            override fun onFailed(errorCode: Int, message: String) {
                Log.w(TAG, "init: $message")
            }
        })
        fetchConfig(object : FetchConfigListener {
            override fun onSuccess() = listener.onComplete()
            override fun onFailed(errorCode: Int, message: String) = listener.onFail(errorCode, message)
        })
        collect(locator().get(CountryUseCase::class.java).execute(CountryUseCaseParam())) {
            if (it !is Resource.ResourceSuccess<*>) Log.w(TAG, "country: ${it.errorMessage()}")
        }
    }

    /** Loads the boot config from the publisher's server. */
    @JvmStatic
    fun fetchConfig(listener: FetchConfigListener) {
        val params = BootInfoUseCaseParam(requestParams = mapOf("game_id" to locator().gameInfo.gameId))
        collect(locator().get(BootUseCase::class.java).execute(params)) {
            if (it is Resource.ResourceSuccess<*>) listener.onSuccess() else listener.onFailed(it.errorCode(), it.errorMessage())
        }
    }

    /** Translates [text] into [language] (empty: the player's language); the input comes back when it can't. */
    @JvmStatic
    fun translate(text: String, language: String, callback: TranslateCallback) {
        val request = TranslateRequest(
            TranslateRequest.TranslationInfo(language.ifEmpty { null }, text),
            TranslateRequest.TranslationConfiguration(TranslationType.FREE, null)
        )
        collect(locator().get(TranslateUseCase::class.java).execute(TranslateUseCaseParam(request))) {
            callback.onComplete((it as? Resource.ResourceSuccess<String>)?.data ?: text)
        }
    }

    /** The publisher SDK's version (its string vgsdk_version). */
    @JvmStatic
    fun getSDKVersion(): String = locator().getContext().getString(R.string.vgsdk_version)

    /** The game's user on a server, as the game last set it. */
    @JvmStatic
    fun setUserGame(serverId: String?, roleId: String?) {
        val context = if (serverId != null && roleId != null) VGSDKGameContext(roleId, serverId) else null
        locator().setGameContext(context)
    }

    @JvmStatic
    fun getUserGame(): GameUser? {
        val context = locator().currentGameContext ?: return null
        return GameUser(getCurrentUserInfo()?.userId, context.serverId, context.roleId)
    }

    /** The game's listener of the login in progress; the core's login listeners answer it. */
    @Volatile
    private var pendingLogin: LoginListener? = null

    private val onLogin: (UserInfo, Boolean) -> Unit = { user, _ -> takePendingLogin()?.onSuccess(user) }

    @Synchronized
    private fun takePendingLogin(): LoginListener? = pendingLogin.also { pendingLogin = null }

    /**
     * Logs in with the saved session (the core's login-success use case); without one the login
     * flow is opened. Either way the user comes back through the core's login listeners.
     */
    @JvmStatic
    fun autoLogin(listener: LoginListener) {
        val locator = locator()
        if (!locator.loginListeners.contains(onLogin)) locator.loginListeners.add(onLogin)
        pendingLogin = listener
        val saved = locator.userInfo
        if (saved == null || saved.userId.isNullOrBlank() || saved.sessionId.isNullOrBlank()) {
            // The login flow's user reaches the game through the core's login listeners (onLogin).
            SdkActivity.openLogin(locator.activityProvider.currentActivity ?: locator.getContext(), object : LoginListener {
                override fun onSuccess(userInfo: UserInfo) = Unit
                override fun onFail(error: Error) {
                    takePendingLogin()?.onFail(error)
                }
            })
            return
        }
        val request = LoginSuccessUseCaseParam(LoginSuccessRequest(saved))
        collect(locator.get(LoginSuccessUseCase::class.java).execute(request)) {
            if (it !is Resource.ResourceSuccess<*>) takePendingLogin()?.onFail(Error(it.errorMessage()))
        }
    }

    /** Ends the session: the sign-in platform signs out (its token revoked) and the saved user is forgotten. */
    @JvmStatic
    fun logout() {
        val userConfig = locator().userConfig
        Log.i(TAG, "logout: user ${userConfig.currentValue()?.userInfo?.userId}")
        locator().get(AuthPlatform::class.java).logout()
        userConfig.set((userConfig.currentValue() ?: UserConfig()).copy(userInfo = null))
    }

    /** The logged-in user, or null. */
    @JvmStatic
    fun getCurrentUserInfo(): UserInfo? = if (SdkCore.isInitialized()) locator().userInfo else null

    @JvmStatic
    @Throws(org.json.JSONException::class)
    fun sendLog(map: HashMap<String, String>) {
        locator().trackEvent(params = map)
    }

    /**
     * Asks for what the permission registry says is missing: the SDK's own permissions for this
     * device's SDK level that the manifest declares, and [permissions], those not granted yet
     * (through the app's permission request queue, which the activity hands the answers to);
     * success when all of them are granted, or when none is missing. The names not granted are
     * saved for the registry, which from then on leaves its non-core permissions out.
     */
    @JvmStatic
    fun requestPermission(permissions: ArrayList<String>, listener: RequestPermissionListener) {
        val activity = locator().activityProvider.currentActivity ?: return listener.onFailed(-1, "no activity")
        scope.launch {
            val missing = PermissionRegistry.getPermissionsToRequest(activity, permissions, locator().gameConfig.await())
            if (missing.isEmpty()) return@launch listener.onSuccess()
            GalaPermissionRequestCoordinator.getInstance().requestPermissions(activity, missing.toTypedArray()) { _, result ->
                PermissionRegistry.savePermissions(missing.filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED })
                if (result == GalaPermissionManager.PERMISSION_GRANTED) listener.onSuccess()
                else listener.onFailed(result, "not granted: $missing")
            }
        }
    }

    /** Asks the store for the details of the given products; the listener gets those the store lists (none when it can't). */
    @JvmStatic
    fun getProductList(productIds: List<String>, listener: ProductListListener) {
        connectBilling { client, result ->
            val finish = { products: List<SkuDetails>, answer: BillingResult ->
                client.endConnection()
                if (products.isEmpty()) Log.w(TAG, "getProductList $productIds: ${answer.debugMessage}")
                listener.onFinished(products)
            }
            if (result.responseCode != BillingClient.BillingResponseCode.OK) return@connectBilling finish(emptyList(), result)
            val products = productIds.map {
                QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(BillingClient.ProductType.INAPP).build()
            }
            client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build()) { found, details ->
                finish(details.mapNotNull { item ->
                    item.oneTimePurchaseOfferDetails?.let { SkuDetails(item.productId, it.formattedPrice, it.priceAmountMicros.toString(), it.priceCurrencyCode) }
                }, found)
            }
        }
    }

    /**
     * Buys one store product: the store's purchase screen opens for it, and the purchase the store then
     * reports is verified with the publisher's server, whose answer the game gets.
     */
    @JvmStatic
    fun pay(info: PaymentInfo, listener: PaymentListener) {
        val activity = locator().activityProvider.currentActivity
        connectBilling({ result, purchases -> verifyPurchase(info, result, purchases?.firstOrNull(), listener) }) { client, result ->
            val fail = { message: String ->
                client.endConnection()
                Log.w(TAG, "pay ${info.itemID} (${info.appTransID}): $message")
                listener.onFail(message)
            }
            if (result.responseCode != BillingClient.BillingResponseCode.OK) return@connectBilling fail(result.debugMessage)
            if (activity == null) return@connectBilling fail("no activity to pay from")
            val product = QueryProductDetailsParams.Product.newBuilder().setProductId(info.itemID.orEmpty())
                .setProductType(BillingClient.ProductType.INAPP).build()
            client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()) { found, details ->
                val item = details.firstOrNull() ?: return@queryProductDetailsAsync fail(found.debugMessage)
                val flow = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(item).build()))
                    .setObfuscatedAccountId(info.userID.orEmpty()).setObfuscatedProfileId(info.appTransID.orEmpty()).build()
                val launched = client.launchBillingFlow(activity, flow)
                if (launched.responseCode != BillingClient.BillingResponseCode.OK) fail(launched.debugMessage)
            }
        }
    }

    /** The store's answer to the purchase screen: a bought item's receipt goes to the publisher's server. */
    private fun verifyPurchase(info: PaymentInfo, result: BillingResult, purchase: Purchase?, listener: PaymentListener) {
        when {
            result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED -> listener.onCancel()
            result.responseCode != BillingClient.BillingResponseCode.OK || purchase == null -> listener.onFail(result.debugMessage)
            purchase.purchaseState == Purchase.PurchaseState.PENDING -> listener.onProcessing()
            else -> {
                val params = mapOf("orderNumber" to purchase.orderId, "productId" to info.itemID, "purchaseToken" to purchase.purchaseToken,
                    "appTransID" to info.appTransID, "userID" to info.userID)
                collect(locator().get(VerifyReceiptInfoUseCase::class.java).execute(VerifyReceiptInfoUseCaseParam(params))) {
                    val status = (it as? Resource.ResourceSuccess<VerifyReceiptResult>)?.data?.status
                    if (status == "paid") listener.onSuccess() else listener.onFail(status ?: it.errorMessage())
                }
            }
        }
    }

    /**
     * Connects to store billing and hands the client and the store's answer to [onSetup]; the purchases
     * the store reports later go to [onPurchases], after which the connection ends.
     */
    private fun connectBilling(
        onPurchases: (BillingResult, List<Purchase>?) -> Unit = { _, _ -> },
        onSetup: (BillingClient, BillingResult) -> Unit
    ) {
        lateinit var client: BillingClient
        client = BillingClient.newBuilder(locator().getContext())
            .setListener { result, purchases ->
                client.endConnection()
                onPurchases(result, purchases)
            }
            .enablePendingPurchases()
            .build()
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) = onSetup(client, result)

            override fun onBillingServiceDisconnected() =
                onSetup(client, BillingResult(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "disconnected"))
        })
    }

    /**
     * Shows the user notification page: the publisher's server names the page for the signed-in
     * user (the core's popup-login use case), and it opens in the SDK's web view.
     */
    @JvmStatic
    fun showUserNotification(info: UserNotificationInfo, listener: UserNotificationListener) {
        val locator = locator()
        Log.i(TAG, "showUserNotification: role ${info.roleId} on server ${info.serverId}")
        collect(locator.get(PopupLoginUseCase::class.java).execute(PopupLoginUseCaseParam(locator.userInfo, locator.gameInfo))) {
            val page = (it as? Resource.ResourceSuccess<PopupLogin>)?.data?.content
            if (page.isNullOrBlank()) listener.onError(Error(if (it is Resource.ResourceSuccess<*>) "no user notification page" else it.errorMessage()))
            else openPage(page, listener::onDisplay, listener::onComplete)
        }
    }

    /** Opens [url] in the SDK's web view; [onShow] when it is shown, [onClose] when it is closed. */
    private fun openPage(url: String, onShow: () -> Unit, onClose: () -> Unit) {
        SdkActivity.openWebView(locator().activityProvider.currentActivity ?: locator().getContext(), url, object : ShowPageListener {
            override fun onShow(success: Boolean) = if (success) onShow() else Unit
            override fun onClose() = onClose()
        })
    }

    /** Shows a web page in the SDK's web view. */
    @JvmStatic
    fun showWebView(url: String?, listener: ShowPageListener) {
        SdkActivity.openWebView(locator().activityProvider.currentActivity ?: locator().getContext(), url, listener)
    }

    @JvmStatic
    fun showPage(url: String?, listener: ShowPageListener) = showWebView(url, listener)

    /** Opens the web support page for the player's role; it is shown in the SDK's web view. */
    @JvmStatic
    fun showCustomerSupport(info: CustomerSupportInfo, listener: CustomerSupportListener) {
        openSupportPage(info, listener::onDisplay, listener::onClose, listener::onError)
    }

    /** The support page's link for [info] (the signed-in user's when [info] names none), opened in the web view. */
    internal fun openSupportPage(info: CustomerSupportInfo, onShow: () -> Unit, onClose: () -> Unit, onError: (String) -> Unit) {
        if (PublisherConfig.setting(PublisherConfig.KEY_SUPPORT_URL).isEmpty()) return onError("${PublisherConfig.KEY_SUPPORT_URL} is not set")
        info.getLink { link ->
            scope.launch { if (link.isEmpty()) onError("no signed-in user") else openPage(link, onShow, onClose) }
        }
    }

    /**
     * Asks Play for its in-app review of the game; where Play can't give one, opens the game's page
     * in the store, where the player can rate it.
     */
    @JvmStatic
    fun rating() {
        val context = locator().activityProvider.currentActivity ?: locator().getContext()
        if (context !is Activity) return openStorePage(context)
        val manager = ReviewManagerFactory.create(context)
        manager.requestReviewFlow().addOnCompleteListener { request ->
            if (request.isSuccessful) manager.launchReviewFlow(context, request.result)
            else openStorePage(context).also { Log.w(TAG, "rating: no in-app review", request.exception) }
        }
    }

    private fun openStorePage(context: android.content.Context) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName))
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, "rating: no store app", e)
        }
    }

    /**
     * Shares a photo: to Facebook through its share dialog, to the Instagram feed through the
     * Instagram app.
     */
    @JvmStatic
    fun <T> shareToSocial(type: ShareType, listener: SocialListener<T>) {
        val activity = locator().activityProvider.currentActivity ?: return listener.onFail("no activity to share from")
        val social = try {
            socialManager.getInstance(SocialType.FACEBOOK)
        } catch (e: Exception) {
            return listener.onFail(e.message ?: "Facebook is not available")
        }
        social.share(activity, type, listener)
    }

    private val socialManager = SocialManager()

    @JvmStatic
    fun appsflyerCustomEvent(eventName: String, params: HashMap<String, Any>?) {
        val values = HashMap<String, Any?>(params.orEmpty())
        locator().analytics.forEach { it.trackEventWithDefaults(eventName, values, TrackingType.APPSFLYER()) }
    }

    private fun ironSource(request: IronSourceRequest, onResult: (Resource<IronSourceResult>) -> Unit = {}) {
        collect(locator().get(IronSourceUseCase::class.java).execute(IronSourceUseCaseParams(request)), onResult)
    }

    /** The game's rewarded-video listener and the receiver waiting for the ad SDK's next result. */
    private var adListener: PassLevelPlayRewardedVideoListener? = null
    private var adReceiver: RewardedVideoReceiver? = null

    /** Waits for the ad SDK's next result; a receiver takes one result, so each one waits anew. */
    private fun awaitAdResult(init: PassInitIronSourceCallback? = null) {
        val broadcasts = BroadcastHelper.instance(locator().getContext())
        adReceiver?.let(broadcasts::unregister)
        adReceiver = RewardedVideoReceiver(RewardedVideoListenerAdapter.ACTION).also {
            it.initCallback = init
            it.rewardedVideoListener = adListener
            broadcasts.register(it)
        }
    }

    @JvmStatic
    fun initIronSource(listener: LevelPlayRewardedVideoListener, callback: InitIronSourceCallback) {
        val activity = locator().activityProvider.currentActivity
            ?: return callback.onInitFailed(-1, "no activity")
        val next = { event: () -> Unit -> awaitAdResult(); event() }
        adListener = object : PassLevelPlayRewardedVideoListener {
            override fun onFailed() = next { listener.onLevelPlayRewardedVideoShowFailed(-1, "rewarded video could not be shown") }
            override fun adAvailable(adInfo: AdInfo?) = next { listener.onLevelPlayRewardedVideoAdIsAvailable(true) }
            override fun adUnavailable() = next { listener.onLevelPlayRewardedVideoAdIsAvailable(false) }
            override fun adOpened(adInfo: AdInfo?) = next { listener.onLevelPlayRewardedVideoOpened() }
            override fun adShowFailed(error: IronSourceError?, adInfo: AdInfo?) =
                next { listener.onLevelPlayRewardedVideoShowFailed(error?.errorCode ?: -1, error?.errorMessage.orEmpty()) }
            override fun adClicked(placement: Placement?, adInfo: AdInfo?) = next { listener.onLevelPlayRewardedVideoClick() }
            override fun adRewarded(placement: Placement?, adInfo: AdInfo?) = next {
                listener.onLevelPlayRewardedVideoEarnedReward(placement?.placementName.orEmpty(), placement?.rewardName.orEmpty(), placement?.rewardAmount ?: 0)
            }
            override fun adClosed(adInfo: AdInfo?) = next { listener.onLevelPlayRewardedVideoClosed() }
        }
        locator().get(IronSourceUseCase::class.java).rewardedVideoListener = adListener
        awaitAdResult(object : PassInitIronSourceCallback {
            override fun onComplete() = next { callback.onInitSuccessful() }
            override fun onFail() = callback.onInitFailed(-1, "IronSource init failed")
        })
        ironSource(IronSourceInitRequest(activity)) {
            val data = (it as? Resource.ResourceSuccess<IronSourceResult>)?.data
            if (data !is IronSourceResult.InitSucceeded) Log.w(TAG, "initIronSource: ${(data as? IronSourceResult.InitFailed)?.message ?: it.errorMessage()}")
            BroadcastHelper.instance(activity).sendEvent(PageEvent(data as? IronSourceResult.InitSucceeded ?: IronSourceResult.InitFailed(it.errorMessage())), RewardedVideoListenerAdapter.ACTION)
        }
    }

    @JvmStatic
    fun setIronSourceAdapter(adapters: ArrayList<IronAdapter>) = ironSource(IronSourceSetAdapterRequest(adapters))

    @JvmStatic
    fun showVideoAds(video: RewardVideo) = ironSource(
        IronSourceShowRewardVideoRequest(
            IronSourceShowRewardVideoRequest.RewardVideoConfig(video.placementName, video.trackNetworkState)
        )
    )

    @JvmStatic
    fun initAdQuality() = ironSource(IronSourceInitAdQualityRequest())

    @JvmStatic
    fun setDynamicUserId(userId: String) = ironSource(IronSourceDynamicUserIdRequest(userId))

    @JvmStatic
    fun validateIntegration() {
        locator().activityProvider.currentActivity?.let { IntegrationHelper.validateIntegration(it) }
    }
}
