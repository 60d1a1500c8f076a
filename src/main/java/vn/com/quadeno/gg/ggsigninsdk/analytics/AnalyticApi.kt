/*
 * Declares the Retrofit endpoint that posts one batch of analytic events with an Authorization
 * header. The factory builds the client from the tracking domain chosen by
 * InternalAnalyticConfiguration, Gson conversion and the shared OkHttp client.
 */
package vn.com.quadeno.gg.ggsigninsdk.analytics

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import vn.com.quadeno.gg.ggsigninsdk.common.BaseResponse
import vn.com.quadeno.gg.ggsigninsdk.common.OkHttpClientFactory

interface AnalyticApi {
    @POST("/api/v1/event/push")
    fun send(
        @Header("Authorization") authorizationToken: String,
        @Body events: AnalyticBody
    ): Call<BaseResponse<Any?>>

    companion object Factory {
        fun create(): AnalyticApi {
            // The base URL is read once, when the client is built, so an environment change made
            // after an instance exists does not alter where that instance posts.
            return Retrofit.Builder()
                .baseUrl(InternalAnalyticConfiguration.getTrackingDomain())
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpClientFactory.okHttpClient)
                .build()
                .create(AnalyticApi::class.java)
        }
    }
}
