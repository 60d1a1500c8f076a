/*
 * The SDK's main entry for the game: login, the current user, store products and payment, web
 * pages, sharing and rating. The parts that do this work (login screens, store billing, web view,
 * social sharing, review) are not in this build: each of those calls answers its listener with an
 * error that says so, and nothing is ever reported as done or paid. The current user is held here.
 */
package vng.com.sdk

import android.util.Log

import vng.com.sdk.core.data.models.PaymentInfo
import vng.com.sdk.core.data.models.ShareType
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.core.data.models.UserNotificationInfo
import vng.com.sdk.core.interfaces.LoginListener
import vng.com.sdk.core.interfaces.PaymentListener
import vng.com.sdk.core.interfaces.ProductListListener
import vng.com.sdk.core.interfaces.ShowPageListener
import vng.com.sdk.core.interfaces.SocialListener
import vng.com.sdk.core.interfaces.UserNotificationListener

object PASS {

    private const val TAG = "PASS"

    /**
     * Set by a successful login and cleared by logout; null until then.
     */
    @Volatile
    private var currentUser: UserInfo? = null

    /**
     * Logs in with the stored session, or shows the login screen when there is none.
     */
    @JvmStatic
    fun autoLogin(listener: LoginListener) {
        listener.onFail(Error(notAvailable("login")))
    }

    /**
     * Forgets the current user.
     */
    @JvmStatic
    fun logout() {
        Log.i(TAG, "logout: user ${currentUser?.userId}")
        currentUser = null
    }

    /**
     * The logged-in user, or null.
     */
    @JvmStatic
    fun getCurrentUserInfo(): UserInfo? = currentUser

    /**
     * Where the login part hands over the user that logged in, or null when the session ends.
     */
    internal fun setCurrentUser(user: UserInfo?) {
        currentUser = user
    }

    /**
     * Asks the store for the details of the given products.
     */
    @JvmStatic
    fun getProductList(productIds: List<String>, listener: ProductListListener) {
        Log.w(TAG, "getProductList $productIds: " + notAvailable("store billing"))
        listener.onFinished(emptyList())
    }

    /**
     * Buys one store product.
     */
    @JvmStatic
    fun pay(info: PaymentInfo, listener: PaymentListener) {
        Log.w(TAG, "pay ${info.itemID} (${info.appTransID}): " + notAvailable("payment"))
        listener.onFail(notAvailable("payment"))
    }

    /**
     * Shows the user notification page for the given role.
     */
    @JvmStatic
    fun showUserNotification(info: UserNotificationInfo, listener: UserNotificationListener) {
        listener.onError(Error(notAvailable("user notification page")))
    }

    /**
     * Shows a web page in the SDK's web view.
     */
    @JvmStatic
    fun showWebView(url: String?, listener: ShowPageListener) {
        listener.onError(Error(notAvailable("web view")))
    }

    /**
     * Asks the user to rate the game in the store.
     */
    @JvmStatic
    fun rating() {
        Log.w(TAG, "rating: " + notAvailable("in-app review"))
    }

    /**
     * Shares content to a social network.
     */
    @JvmStatic
    fun <T> shareToSocial(type: ShareType, listener: SocialListener<T>) {
        listener.onFail(notAvailable("sharing to " + type.javaClass.simpleName))
    }

    private fun notAvailable(part: String) = "VNG SDK $part is not available in this build"
}
