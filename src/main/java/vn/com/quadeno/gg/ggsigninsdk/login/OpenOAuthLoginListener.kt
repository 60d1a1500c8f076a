package vn.com.quadeno.gg.ggsigninsdk.login

/**
 * The outcome of a login page: the authorization code it returned, or why there is none.
 */
interface OpenOAuthLoginListener {
    fun onError(errorCode: String, message: String)

    fun onSuccess(authorizationCode: String)
}
