/*
 * Holds the listener for the single sign-in in progress and starts GgLoginAdapterActivity for it.
 * That activity later calls handleSuccess or handleFailure, which notify the listener and then
 * clear it.
 */
package vn.com.quadeno.gg.ggsigninsdk.login

import android.content.Context
import android.content.Intent

object LoginMethodHandler {
    /**
     * A single slot: a second openLogin before the first flow ends replaces it, and the earlier
     * listener hears nothing.
     */
    private var openOAuthLoginListener: OpenOAuthLoginListener? = null

    fun handleFailure(errorCode: String, message: String) {
        openOAuthLoginListener?.onError(errorCode, message)
        // Cleared after notifying, so any later report for the same flow is dropped.
        openOAuthLoginListener = null
    }

    fun handleSuccess(authorizationCode: String) {
        openOAuthLoginListener?.onSuccess(authorizationCode)
        openOAuthLoginListener = null
    }

    fun openLogin(context: Context, loginInfo: LoginInfo, listener: OpenOAuthLoginListener) {
        openOAuthLoginListener = listener

        // Exhaustive over the sealed LoginInfo, so a new variant needs its own key here and in
        // GgLoginAdapterActivity.onCreate.
        val key = when (loginInfo) {
            is LoginInfo.Gg -> GgLoginAdapterActivity.LOGIN_INFO_GG
            is LoginInfo.Social -> GgLoginAdapterActivity.LOGIN_INFO_SOCIAL
            is LoginInfo.PlayNow -> GgLoginAdapterActivity.LOGIN_INFO_PLAY_NOW
        }

        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as an application context,
        // start the activity.
        context.startActivity(
            GgLoginAdapterActivity.newIntent(
                context,
                key,
                loginInfo
            ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
