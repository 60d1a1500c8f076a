package vn.com.quadeno.gg.ggsigninsdk.social

import android.content.Context
import android.content.Intent
import vn.com.quadeno.gg.ggsigninsdk.AuthMethod

/**
 * Runs a provider's own login in SocialLoginAdapterActivity and reports its outcome once.
 */
internal class SocialLoginHandler(
    private val context: Context,
    val authMethod: AuthMethod,
    private val info: SocialSignInInfo
) {
    fun signIn(listener: SocialSignInListener) {
        SocialSignInManager.resultListener = listener
        context.startActivity(
            SocialLoginAdapterActivity.newIntent(context, info).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

/**
 * The providers whose own login the SDK can run: Facebook and Google, with the permissions asked.
 */
internal class SocialAuthProvider private constructor(
    private val authMethod: AuthMethod,
    private val info: SocialSignInInfo
) : AuthProvider() {
    override fun createHandler(context: Context): SocialLoginHandler =
        SocialLoginHandler(context, authMethod, info)

    companion object {
        fun facebook(permissions: List<String>) =
            SocialAuthProvider(AuthMethod.FACEBOOK, SocialSignInInfo.Facebook(permissions))

        fun google(permissions: List<String>) =
            SocialAuthProvider(AuthMethod.GOOGLE, SocialSignInInfo.Google(permissions))
    }
}
