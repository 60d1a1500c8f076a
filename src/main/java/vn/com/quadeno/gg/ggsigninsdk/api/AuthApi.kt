/*
 * Declares the sign-in service's HTTP endpoints as a Retrofit interface and builds it on demand.
 * callService gets an instance from create and passes the app's basic header as the first argument
 * of every endpoint but profile. Each answer comes back in the BaseResponse envelope, which
 * callService unpacks.
 */
package vn.com.quadeno.gg.ggsigninsdk.api

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import vn.com.quadeno.gg.ggsigninsdk.api.model.AccessTokenValidationResult
import vn.com.quadeno.gg.ggsigninsdk.api.model.AuthenticationResult
import vn.com.quadeno.gg.ggsigninsdk.api.model.BindGuestDataResponse
import vn.com.quadeno.gg.ggsigninsdk.api.model.CreateGuestDataResponse
import vn.com.quadeno.gg.ggsigninsdk.api.model.Profile
import vn.com.quadeno.gg.ggsigninsdk.common.BaseResponse
import vn.com.quadeno.gg.ggsigninsdk.common.GgSDKCoreInfoManager
import vn.com.quadeno.gg.ggsigninsdk.common.OkHttpClientFactory

/**
 * The sign-in service's endpoints. The app is identified by the basic Authorization header on
 * every call but the profile, which takes the account's own token.
 */
internal interface AuthApi {
    @POST("/api/v1/guest/create")
    fun createGuest(@Header("Authorization") app: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): Call<BaseResponse<CreateGuestDataResponse>>

    @POST("/api/v1/guest/authenticate")
    fun authenticateGuest(@Header("Authorization") app: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): Call<BaseResponse<CreateGuestDataResponse>>

    @POST("/api/v1/guest/bind")
    fun bindGuest(@Header("Authorization") app: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): Call<BaseResponse<BindGuestDataResponse>>

    /**
     * Exchanges a provider's token for the service's own tokens.
     */
    @POST("/api/v1/social/authenticate")
    fun authenticateSocial(@Header("Authorization") app: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): Call<BaseResponse<AuthenticationResult>>

    /**
     * grant_type "authorization_code" with code, or "refresh_token" with refresh_token.
     */
    @POST("/api/v1/oauth/token")
    fun token(@Header("Authorization") app: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): Call<BaseResponse<AuthenticationResult>>

    @POST("/api/v1/oauth/introspect")
    fun introspect(@Header("Authorization") app: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): Call<BaseResponse<AccessTokenValidationResult>>

    /**
     * data is typed Any?, so any payload is accepted and left unshaped.
     */
    @POST("/api/v1/oauth/revoke")
    fun revoke(@Header("Authorization") app: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): Call<BaseResponse<Any?>>

    /**
     * The header value is sent exactly as passed; nothing is prefixed here.
     */
    @GET("/api/v1/profile")
    fun profile(@Header("Authorization") token: String): Call<BaseResponse<Profile>>

    companion object {
        /**
         * Null while no service address is set (gg.service.url).
         */
        fun create(): AuthApi? {
            val url = GgSDKCoreInfoManager.serviceUrl.takeIf { it.isNotEmpty() } ?: return null
            // A new Retrofit is built on every call, over the one shared OkHttp client.
            return Retrofit.Builder()
                .baseUrl("$url/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpClientFactory.okHttpClient)
                .build()
                .create(AuthApi::class.java)
        }
    }
}
