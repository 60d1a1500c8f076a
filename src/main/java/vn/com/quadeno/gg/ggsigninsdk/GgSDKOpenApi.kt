package vn.com.quadeno.gg.ggsigninsdk

import vn.com.quadeno.gg.ggsigninsdk.api.callService

/**
 * Token calls that need no screen: a new access token for a refresh token, and whether an access
 * token is still active.
 */
object GgSDKOpenApi {

    fun refreshToken(refreshToken: String, listener: OAuthCompleteListener) {
        callService({ api, app ->
            api.token(app, mapOf("grant_type" to "refresh_token", "refresh_token" to refreshToken))
        }, listener::onError) { result -> GgSignInSDK.complete(result, listener) }
    }

    fun validateAccessToken(accessToken: String, listener: CheckAccessTokenListener) {
        callService({ api, app -> api.introspect(app, mapOf("token" to accessToken)) }, listener::onError) { result ->
            if (result == null) listener.onError("request_failed", "Empty answer") else listener.onSuccess(result)
        }
    }
}
