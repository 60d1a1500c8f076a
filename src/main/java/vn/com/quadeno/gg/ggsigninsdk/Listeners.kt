package vn.com.quadeno.gg.ggsigninsdk

import vn.com.quadeno.gg.ggsigninsdk.api.model.AccessTokenValidationResult
import vn.com.quadeno.gg.ggsigninsdk.api.model.AuthenticationResult

/**
 * The outcome of a sign-in, bind or token refresh: exactly one of the two is called.
 */
interface OAuthCompleteListener {
    fun onError(errorCode: String, message: String)

    fun onSuccess(result: AuthenticationResult)
}

interface CheckAccessTokenListener {
    fun onError(errorCode: String, message: String)

    fun onSuccess(result: AccessTokenValidationResult)
}
