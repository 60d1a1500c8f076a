package vn.com.quadeno.gg.ggsigninsdk.common

import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * The one HTTP client of the SDK. When the gg.service.url setting is given, every request of the
 * SDK (sign-in, analytics, QoS) goes to that service instead of the host its URL names; the path
 * stays the same.
 */
object OkHttpClientFactory {

    private const val TIMEOUT_MILLIS = 10_000L

    private val serviceRedirect = Interceptor { chain ->
        val request = chain.request()
        val service = GgSDKCoreInfoManager.serviceUrl.toHttpUrlOrNull()
        if (service == null) {
            chain.proceed(request)
        } else {
            val url = request.url.newBuilder()
                .scheme(service.scheme)
                .host(service.host)
                .port(service.port)
                .build()
            chain.proceed(request.newBuilder().url(url).build())
        }
    }

    @get:JvmName("okHttpClientValue")
    val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
            .readTimeout(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
            .addInterceptor(serviceRedirect)
            .build()
    }

    fun getOkHttpClient(): OkHttpClient = okHttpClient
}
