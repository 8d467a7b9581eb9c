/*
 * Builds the single Retrofit service that the app uses to reach the back end. A shared OkHttp
 * client gives every request a 10 s connect timeout and a 20 s read timeout, and adds the caller's
 * headers. The service is built on the first use of API_SERVICE.
 */
package com.example.sadas.api

import com.example.sadas.R
import com.example.sadas.SadaApplication
import com.example.sadas.store.deviceId
import com.example.sadas.store.getUserLanguage
import com.example.sadas.store.token
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitClient {

    /** The back-end's address: the `server_url` setting. */
    val baseUrl: String get() = SadaApplication.application.getString(R.string.server_url)

    /**
     * The interceptor reads token, deviceId and language on each request, so a later login or
     * language change applies without rebuilding the client.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            // Every request says who asks: the login token (if any), the device and the language.
            chain.proceed(
                chain.request().newBuilder()
                    .header("token", token)
                    .header("deviceId", deviceId)
                    .header("language", getUserLanguage())
                    .build()
            )
        }
        .build()

    /**
     * Built once, so baseUrl is read only on the first access.
     */
    val API_SERVICE: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
