/*
 * Keeps the older GTSDK entry points working by forwarding each call to PASS. Methods that take a
 * listener wrap it in an anonymous object that implements the matching interface from
 * vng.com.sdk.core.interfaces and pass that wrapper to PASS. Results come back through the
 * wrapper, which relays them unchanged, except that UserInfo and GameUser models are converted to
 * the old types with the toOld helpers. RewardVideo and IronAdapter inputs are converted to the
 * new types with the toNew helpers before they are handed over. Apart from the shared instance,
 * nothing here holds state, so PASS decides any ordering between calls.
 */
package vng.com.gtsdk

import android.app.Activity

import java.util.ArrayList
import java.util.HashMap

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.json.JSONException

import vng.com.gtsdk.core.customersupport.CustomerSupportListener
import vng.com.gtsdk.core.model.CustomerSupportInfo
import vng.com.gtsdk.core.model.GameUser
import vng.com.gtsdk.core.model.UserInfo
import vng.com.gtsdk.core.model.UserNotificationInfo
import vng.com.gtsdk.core.usernotification.ViewController.UserNotificationListener
import vng.com.gtsdk.core.webpage.ShowPageListener
import vng.com.gtsdk.ironsource.IronAdapter
import vng.com.gtsdk.ironsource.PinIronSource
import vng.com.gtsdk.ironsource.PinLevelPlayRewardedVideoListener
import vng.com.gtsdk.ironsource.RewardVideo
import vng.com.sdk.PASS

/**
 * The ReplaceWith target lets an IDE rewrite each use of GTSDK to PASS and add the import
 * vng.com.sdk.PASS.
 */
@Deprecated(message = "GTSDK will be remove", replaceWith = ReplaceWith("PASS", "vng.com.sdk.PASS"))
class GTSDK {

    @Deprecated(
        message = "GTSDKListener will be remove",
        replaceWith = ReplaceWith("InitListener", "vng.com.sdk.core.interfaces")
    )
    /**
     * INIT relays the new InitListener's onComplete and onFail here, with the code and message
     * unchanged.
     */
    interface GTSDKListener {
        fun onComplete()
        fun onFail(code: Int, message: String)
    }

    @Deprecated(
        message = "TranslateCallback will be remove",
        replaceWith = ReplaceWith("TranslateCallback", "vng.com.sdk.core.interfaces")
    )
    /**
     * This shares its simple name with the new TranslateCallback, so inside this class the new one
     * must be written fully qualified, as translate does.
     */
    interface TranslateCallback {
        fun onComplete(output: String)
    }

    @Deprecated(
        message = "RequestPermissionListener will be remove",
        replaceWith = ReplaceWith("RequestPermissionListener", "vng.com.sdk.core.interfaces")
    )
    /**
     * requestPermission forwards onSuccess here, and forwards onFailed with the same error code
     * and message.
     */
    interface RequestPermissionListener {
        fun onSuccess()
        fun onFailed(errorCode: Int, message: String)
    }

    @Deprecated(
        message = "GTSDK.shared.fetchConfig will be remove",
        replaceWith = ReplaceWith("PASS.fetchConfig", "vng.com.sdk.PASS")
    )
    /**
     * This is the only instance member, reached through shared. It adapts the caller's
     * RemoteConfigListener to a FetchConfigListener, so success and failure reach the caller with
     * errorCode and message unchanged.
     */
    fun fetchConfig(listener: RemoteConfigListener) {
        PASS.fetchConfig(object : FetchConfigListener {
            override fun onSuccess() = listener.onSuccess()
            override fun onFailed(errorCode: Int, message: String) =
                listener.onFailed(errorCode, message)
        })
    }

    companion object {

        @Deprecated(message = "GTSDK.shared will be remove")
        @JvmField
        val shared = GTSDK()

        @Deprecated(
            message = "GTSDK.translate will be remove",
            replaceWith = ReplaceWith("PASS.translate", "vng.com.sdk.PASS")
        )
        @JvmStatic
        fun translate(text: String, language: String, callback: TranslateCallback) {
            // The new callback is named with its full package because the nested TranslateCallback
            // shadows the simple name here.
            PASS.translate(text, language, object : vng.com.sdk.core.interfaces.TranslateCallback {
                override fun onComplete(output: String) = callback.onComplete(output)
            })
        }

        @Deprecated(
            message = "GTSDK.translate will be remove",
            replaceWith = ReplaceWith("PASS.translate", "vng.com.sdk.PASS")
        )
        /**
         * Delegates to the three-argument overload with an empty language string; nothing else
         * differs.
         */
        @JvmStatic
        fun translate(text: String, callback: TranslateCallback) = translate(text, "", callback)

        @Deprecated(
            message = "GTSDK.getVersion will be remove",
            replaceWith = ReplaceWith("PASS.getSDKVersion", "vng.com.sdk.PASS")
        )
        @JvmStatic
        fun getVersion(): String = PASS.getSDKVersion()

        @Deprecated(
            message = "GTSDK.INIT will be remove",
            replaceWith = ReplaceWith("PASS.init", "vng.com.sdk.PASS")
        )
        /**
         * This is one of the few methods here that passes the activity on to PASS. The permissions
         * list is forwarded as given.
         */
        @JvmStatic
        fun INIT(activity: Activity, permissions: ArrayList<String>, listener: GTSDKListener) {
            vng.com.sdk.PASS.init(
                activity,
                permissions,
                object : vng.com.sdk.core.interfaces.InitListener {
                    // Both callbacks are one-to-one relays, so the old listener sees exactly what
                    // PASS reports to InitListener.
                    override fun onComplete() = listener.onComplete()
                    override fun onFail(code: Int, message: String) =
                        listener.onFail(code, message)
                })
        }

        @Deprecated(
            message = "GTSDK.setUserGame will be remove",
            replaceWith = ReplaceWith("PASS.setUserGame", "vng.com.sdk.PASS")
        )
        @JvmStatic
        fun setUserGame(serverId: String?, roleId: String?) {
            PASS.setUserGame(serverId, roleId)
        }

        @Deprecated(
            message = "GTSDK.getUserGame will be remove",
            replaceWith = ReplaceWith("PASS.getUserGame", "vng.com.sdk.PASS")
        )
        /**
         * With the safe call, a null result from PASS stays null; otherwise it is converted with
         * toOldGameUser. Callers must therefore handle null.
         */
        @JvmStatic
        fun getUserGame(): GameUser? = PASS.getUserGame()?.toOldGameUser()

        @Deprecated(
            message = "GTSDK.currentUserInfo will be remove",
            replaceWith = ReplaceWith("PASS.getCurrentUserInfo()", "vng.com.sdk.PASS")
        )
        /**
         * As with getUserGame, a null from PASS is returned as null, and a non-null value is
         * converted to the old UserInfo.
         */
        @JvmStatic
        fun currentUserInfo(): UserInfo? = PASS.getCurrentUserInfo()?.toOldUserInfo()


        @Deprecated(
            message = "GTSDK.sendLog will be remove",
            replaceWith = ReplaceWith("PASS.sendLog", "vng.com.sdk.PASS")
        )
        @JvmStatic
        @Throws(JSONException::class)
        fun sendLog(map: HashMap<String, String>) {
            PASS.sendLog(map)
        }

        @Deprecated(
            message = "GTSDK.INIT will be remove",
            replaceWith = ReplaceWith("PASS.init", "vng.com.sdk.PASS")
        )
        @JvmStatic
        fun requestPermission(
            activity: Activity,
            permissions: ArrayList<String>,
            listener: RequestPermissionListener
        ) {
            // The activity parameter is not passed on. PASS.requestPermission receives only the
            // permissions and the wrapped listener.
            PASS.requestPermission(
                permissions,
                object : vng.com.sdk.core.interfaces.RequestPermissionListener {
                    override fun onSuccess() = listener.onSuccess()
                    override fun onFailed(errorCode: Int, message: String) =
                        listener.onFailed(errorCode, message)
                })
        }

        @Deprecated(
            message = "GTSDK.showWebView will be remove",
            replaceWith = ReplaceWith("PASS.showWebView", "vng.com.sdk.PASS")
        )
        @JvmStatic
        fun showWebView(act: Activity?, url: String?, pageListener: ShowPageListener) {
            // act is not forwarded, and the nullable url is passed through as received. Only
            // onLoginSuccess transforms its data, so the caller's listener only ever receives the
            // old UserInfo type.
            PASS.showWebView(
                url,
                object : vng.com.sdk.core.interfaces.ShowPageListener {
                    override fun onShow(success: Boolean) = pageListener.onShow(success)
                    override fun onClose() = pageListener.onClose()
                    // The parameter type is fully qualified because UserInfo in this file refers
                    // to the imported old model.
                    override fun onLoginSuccess(userInfo: vng.com.sdk.core.data.models.UserInfo) =
                        pageListener.onLoginSuccess(userInfo.toOldUserInfo())
                })
        }

        @Deprecated(
            message = "GTSDK.showVideoAds will be remove",
            replaceWith = ReplaceWith("PASS.showVideoAds", "vng.com.sdk.PASS")
        )
        @JvmStatic
        fun showVideoAds(activity: Activity, builder: RewardVideo) {
            // The builder is converted with toNewRewardVideo before PASS sees it. The activity is
            // not used.
            PASS.showVideoAds(builder.toNewRewardVideo())
        }

        @Deprecated(
            message = "GTSDK.showPage will be remove",
            replaceWith = ReplaceWith("PASS.showPage", "vng.com.sdk.PASS")
        )
        @JvmStatic
        fun showPage(act: Activity?, url: String?, pageListener: ShowPageListener) {
            // This has the same wrapper shape as showWebView but calls PASS.showPage instead.
            PASS.showPage(
                url,
                object : vng.com.sdk.core.interfaces.ShowPageListener {
                    override fun onShow(success: Boolean) = pageListener.onShow(success)
                    override fun onClose() = pageListener.onClose()
                    override fun onLoginSuccess(userInfo: vng.com.sdk.core.data.models.UserInfo) =
                        pageListener.onLoginSuccess(userInfo.toOldUserInfo())
                })
        }

        @Deprecated(
            message = "GTSDK.showUserNotification will be remove",
            replaceWith = ReplaceWith("PASS.showUserNotification", "vng.com.sdk.PASS")
        )
        @JvmStatic
        fun showUserNotification(
            act: Activity,
            info: UserNotificationInfo,
            userNotificationListener: UserNotificationListener
        ) {
            // Six callbacks are relayed. onError passes its nullable string as is, and
            // onLoginSuccess converts the user to the old model.
            PASS.showUserNotification(
                info,
                object : vng.com.sdk.core.interfaces.UserNotificationListener {
                    override fun onDisplay() = userNotificationListener.onDisplay()
                    override fun onClose() = userNotificationListener.onClose()
                    override fun onSaved() = userNotificationListener.onSaved()
                    override fun onError(error: String?) = userNotificationListener.onError(error)
                    override fun onLoginSuccess(userInfo: vng.com.sdk.core.data.models.UserInfo) =
                        userNotificationListener.onLoginSuccess(userInfo.toOldUserInfo())
                    override fun onLoginFailed(errorCode: Int, message: String) =
                        userNotificationListener.onLoginFailed(errorCode, message)
                })
        }

        @Deprecated(
            message = "GTSDK.showCustomerSuppport will be remove",
            replaceWith = ReplaceWith("PASS.showCustomerSupport", "vng.com.sdk.PASS")
        )
        @JvmStatic
        fun showCustomerSuppport(
            act: Activity,
            info: CustomerSupportInfo,
            supportListener: CustomerSupportListener
        ) {
            // Like showUserNotification, but with five callbacks and no onSaved; the old
            // supportListener receives each one with the same arguments.
            PASS.showCustomerSupport(
                info,
                object : vng.com.sdk.core.interfaces.CustomerSupportListener {
                    override fun onDisplay() = supportListener.onDisplay()
                    override fun onClose() = supportListener.onClose()
                    override fun onError(error: String?) = supportListener.onError(error)
                    override fun onLoginSuccess(userInfo: vng.com.sdk.core.data.models.UserInfo) =
                        supportListener.onLoginSuccess(userInfo.toOldUserInfo())
                    override fun onLoginFailed(errorCode: Int, message: String) =
                        supportListener.onLoginFailed(errorCode, message)
                })
        }

        @Deprecated(
            message = "GTSDK.rating will be remove",
            replaceWith = ReplaceWith("PASS.rating", "vng.com.sdk.PASS")
        )
        @JvmStatic
        fun rating(activity: Activity) {
            // The activity is not forwarded; PASS.rating takes no arguments.
            PASS.rating()
        }

        @Deprecated(
            message = "GTSDK.validateIntegration will be remove",
            replaceWith = ReplaceWith("PASS.validateIntegration", "vng.com.sdk.PASS")
        )
        @JvmStatic
        fun validateIntegration(activity: Activity) {
            // Again the activity is not forwarded; PASS.validateIntegration is called with no
            // arguments.
            PASS.validateIntegration()
        }

        @Deprecated(
            message = "GTSDK.appsflyerEventCompleteRegistration will be remove",
            replaceWith = ReplaceWith("PASS.appsflyerCustomEvent", "vng.com.sdk.PASS")
        )
        @JvmStatic
        fun appsflyerEventCompleteRegistration(activity: Activity?, params: Map<String, Any>?) {
            // A null params becomes an empty mutable map, and either way the entries are copied
            // into a new HashMap. Later changes to the caller's map therefore do not reach PASS.
            // For example, params = mapOf("score" to 10) gives HashMap {score=10}, and null gives
            // {}.
            PASS.appsflyerCustomEvent("af_complete_registration", HashMap(params ?: mutableMapOf()))
        }

        @Deprecated(
            message = "GTSDK.appsflyerEventLevelAchieved will be remove",
            replaceWith = ReplaceWith("PASS.appsflyerCustomEvent", "vng.com.sdk.PASS")
        )
        @JvmStatic
        fun appsflyerEventLevelAchieved(activity: Activity?, params: Map<String, Any>?) {
            // Uses the same null-to-empty copy as the registration helper, with its own fixed
            // event name.
            PASS.appsflyerCustomEvent("af_level_achieved", HashMap(params ?: mutableMapOf()))
        }

        @Deprecated(
            message = "GTSDK.appsflyerEventLogin will be remove",
            replaceWith = ReplaceWith("PASS.appsflyerCustomEvent", "vng.com.sdk.PASS")
        )
        @JvmStatic
        fun appsflyerEventLogin(activity: Activity, params: HashMap<String, Any>?) {
            // Unlike the sibling helpers, params is passed through unchanged, null included, with
            // no copy, because it is already declared as a HashMap.
            PASS.appsflyerCustomEvent("af_login", params)
        }

        @Deprecated(
            message = "GTSDK.appsflyerEventTutorialCompletion will be remove",
            replaceWith = ReplaceWith("PASS.appsflyerCustomEvent", "vng.com.sdk.PASS")
        )
        @JvmStatic
        fun appsflyerEventTutorialCompletion(activity: Activity?, params: Map<String, Any>?) {
            // Uses the same copy pattern as the other fixed-name events.
            PASS.appsflyerCustomEvent("af_tutorial_completion", HashMap(params ?: mutableMapOf()))
        }
        
        @Deprecated(
            message = "GTSDK.appsflyerCustomEvent will be remove",
            replaceWith = ReplaceWith("PASS.appsflyerCustomEvent", "vng.com.sdk.PASS")
        )
        @JvmStatic
        fun appsflyerCustomEvent(
            activity: Activity?,
            appsflyerEventType: String,
            params: Map<String, Any>?
        ) {
            // The event name is forwarded verbatim, and params gets the same null-to-empty copy.
            PASS.appsflyerCustomEvent(appsflyerEventType, HashMap(params ?: mutableMapOf()))
        }

        @Deprecated(
            message = "GTSDK.initIronSource will be remove",
            replaceWith = ReplaceWith("PASS.initIronSource", "vng.com.sdk.PASS")
        )
        @JvmStatic
        fun initIronSource(
            activity: Activity,
            listener: PinLevelPlayRewardedVideoListener,
            callback: PinIronSource.InitIronSourceCallback
        ) {
            // The first object relays each of the seven rewarded-video callbacks to the old
            // listener with the same arguments. The second object relays the init result to
            // callback. The activity is not used.
            PASS.initIronSource(
                object : LevelPlayRewardedVideoListener {
                    override fun onLevelPlayRewardedVideoReadyChange(isReady: Boolean) =
                        listener.onLevelPlayRewardedVideoReadyChange(isReady)

                    override fun onLevelPlayRewardedVideoOpened() =
                        listener.onLevelPlayRewardedVideoOpened()

                    override fun onLevelPlayRewardedVideoClosed() =
                        listener.onLevelPlayRewardedVideoClosed()

                    override fun onLevelPlayRewardedVideoAdIsAvailable(isAvailable: Boolean) =
                        listener.onLevelPlayRewardedVideoAdIsAvailable(isAvailable)

                    override fun onLevelPlayRewardedVideoEarnedReward(
                        placement: String,
                        rewardName: String,
                        rewardAmount: Int
                    ) = listener.onLevelPlayRewardedVideoEarnedReward(placement, rewardName, rewardAmount)

                    override fun onLevelPlayRewardedVideoShowFailed(
                        errorCode: Int,
                        message: String
                    ) = listener.onLevelPlayRewardedVideoShowFailed(errorCode, message)

                    // A click is forwarded with no arguments, just like opened and closed.
                    override fun onLevelPlayRewardedVideoClick() = listener.onLevelPlayRewardedVideoClick()
                }, object : vng.com.sdk.core.interfaces.InitIronSourceCallback {

                    override fun onInitSuccessful() = callback.onInitSuccessful()

                    // The failure code and message reach the old callback unchanged.
                    override fun onInitFailed(errorCode: Int, message: String) =
                        callback.onInitFailed(errorCode, message)
                })

        }

        @Deprecated(
            message = "GTSDK.setIronSourceAdapter will be remove",
            replaceWith = ReplaceWith("PASS.setIronSourceAdapter", "vng.com.sdk.PASS")
        )
        @JvmStatic
        fun setIronSourceAdapter(activity: Activity, ironAdapters: ArrayList<IronAdapter>?) {
            // The old adapters are rebuilt as new-model adapters in this fresh list, so PASS never
            // receives the old type.
            val list = arrayListOf<vng.com.sdk.core.data.models.IronAdapter>()
            // A null list skips the loop, so PASS gets an empty list. Otherwise order is kept; for
            // example, two old adapters become a list of two converted ones.
            ironAdapters?.forEach {
                list.add(it.toNewIronAdapter())
            }

            PASS.setIronSourceAdapter(list)
        }

        @Deprecated(
            message = "GTSDK.initAdQuality will be remove",
            replaceWith = ReplaceWith("PASS.initAdQuality", "vng.com.sdk.PASS")
        )
        @JvmStatic
        fun initAdQuality(activity: Activity) {
            // The activity is not forwarded; PASS.initAdQuality takes no arguments.
            PASS.initAdQuality()
        }

        @Deprecated(
            message = "GTSDK.setDynamicUserId will be remove",
            replaceWith = ReplaceWith("PASS.setDynamicUserId", "vng.com.sdk.PASS")
        )
        @JvmStatic
        fun setDynamicUserId(activity: Activity, userID: String) {
            // Only the userID reaches PASS; the activity is not used.
            PASS.setDynamicUserId(userID)
        }
    }
}
