package vn.com.quadeno.gg.ggsigninsdk.api.model

import com.google.gson.annotations.SerializedName

/**
 * The tokens the sign-in service issues for an authorization code, a refresh token or a
 * provider's token.
 */
class AuthenticationResult(
    @SerializedName("user_id") val userId: String? = null,
    @SerializedName("token_type") val tokenType: String? = null,
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("refresh_token") val refreshToken: String? = null,
    @SerializedName("social_id") val socialId: String? = null,
    @SerializedName("social_access_token") val socialAccessToken: String? = null,
    @SerializedName("sign_in_method") val signInMethod: String? = null
)

class Profile(
    @SerializedName("user_id") val userId: String? = null,
    @SerializedName("open_id") val openId: String? = null,
    @SerializedName("display_name") val displayName: String? = null,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("is_guest") val isGuest: Boolean? = null,
    @SerializedName("country_code") val countryCode: String? = null,
    @SerializedName("sign_in_method") val signInMethod: String? = null
)

class AccessTokenValidationResult(
    @SerializedName("active") val active: Boolean = false
)

/**
 * Either an authorization code to exchange for tokens, or a page the user must pass first.
 */
class CreateGuestDataResponse(
    @SerializedName("code") val code: String? = null,
    @SerializedName("redirect_uri") val redirectUri: String? = null
)

class BindGuestDataResponse(
    @SerializedName("code") val code: String? = null,
    @SerializedName("redirect_uri") val redirectUri: String? = null
)
