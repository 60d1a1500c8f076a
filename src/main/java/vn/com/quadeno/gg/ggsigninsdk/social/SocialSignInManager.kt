/*
 * Singleton that runs the Facebook login and relays its outcome. signIn wraps resultListener in a
 * forwarding callback, and signInFb registers that callback with a fresh CallbackManager and
 * starts the login. onActivityResult feeds the hosting activity's result back, and unregister
 * clears the state. Callers set resultListener, call signIn from an activity, and must route that
 * activity's results here before unregister runs.
 */
package vn.com.quadeno.gg.ggsigninsdk.social

import android.app.Activity
import android.content.Intent
import com.facebook.CallbackManager
import com.facebook.login.LoginManager

internal object SocialSignInManager {
    private var fbCallbackManager: CallbackManager? = null
    private var ggSignInResultListener: SocialSignInListener? = null
    private const val rcSignIn = 9001
    var resultListener: SocialSignInListener? = null

    /**
     * The forwarding callback reads resultListener when each event fires, so a listener set after
     * sign-in starts still receives it. Only Facebook info starts a sign-in; any other info ends
     * at once with an error.
     */
    fun signIn(activity: Activity, info: SocialSignInInfo) {
        val callback = object : SocialSignInListener {
            override fun onCancel() {
                resultListener?.onCancel()
            }

            override fun onError(error: String) {
                resultListener?.onError(error)
            }

            override fun onSuccess(token: String, expiresIn: Long) {
                resultListener?.onSuccess(token, expiresIn)
            }
        }
        if (info is SocialSignInInfo.Facebook) {
            signInFb(activity, info.permissions, callback)
        } else {
            callback.onError("Sign-in with this provider is not available")
            activity.finish()
        }
    }

    private fun signInFb(activity: Activity,
                         permissions: List<String>,
                         fbSignInResultListener: SocialSignInListener) {
        // A new CallbackManager per sign-in replaces any earlier one, so onActivityResult reaches
        // only the latest.
        fbCallbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(fbCallbackManager,
            SocialSignInManagerSignInFbCallback(fbSignInResultListener))
        LoginManager.getInstance().logIn(activity, permissions)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns false when no sign-in is pending, because the manager is then null.
        return fbCallbackManager?.onActivityResult(requestCode, resultCode, data) == true
    }

    fun signOut() {
        LoginManager.getInstance().logOut()
    }

    fun unregister() {
        // Both the callback and the reference are cleared, so a later result is ignored and the
        // next signIn starts fresh.
        fbCallbackManager?.let {
            LoginManager.getInstance().unregisterCallback(it)
            fbCallbackManager = null
        }
        ggSignInResultListener = null
        resultListener = null
    }
}
