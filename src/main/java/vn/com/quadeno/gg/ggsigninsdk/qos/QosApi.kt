/*
 * Retrofit interface that posts a batch of QoS events with an Authorization header; Factory builds
 * it from the current qosDomain, a Gson converter and the shared OkHttp client.
 */
package vn.com.quadeno.gg.ggsigninsdk.qos

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import vn.com.quadeno.gg.ggsigninsdk.common.BaseResponse
import vn.com.quadeno.gg.ggsigninsdk.common.OkHttpClientFactory

internal interface QosApi {
    @POST("/api/v1/qos/push")
    fun send(@Header("Authorization") authorizationToken: String, @Body events: QosBody): Call<BaseResponse<Any?>>

    companion object Factory {
        // The base URL is read only when this builds the client, so changing the environment later
        // does not move an already created QosApi.
        fun create(): QosApi {
            return Retrofit.Builder()
                .baseUrl(InternalQosConfiguration.qosDomain)
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpClientFactory.getOkHttpClient())
                .build()
                .create(QosApi::class.java)
        }
    }
}
