package vn.com.quadeno.gg.ggsigninsdk.social

/**
 * The outcome of a provider's own login: its access token and how many seconds it stays valid.
 */
internal interface SocialSignInListener {
    fun onCancel()

    fun onError(error: String)

    fun onSuccess(token: String, expiresIn: Long)
}
