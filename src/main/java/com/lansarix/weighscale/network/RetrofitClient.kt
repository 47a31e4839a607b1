package com.lansarix.weighscale.network

import com.lansarix.weighscale.BuildConfig

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    // 服务器地址
    private const val BASE_URL = "https://weighscale.example/weigh_scale_api/"

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        // BODY logs headers and the full request and response bodies of every call, tokens and
        // passwords included, so only a debug build logs; a release build logs nothing.
        level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
    }

    /**
     * Every call shares one client with 30-second connect, read and write timeouts.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Built on first access; Kotlin's default lazy is synchronized, so one instance results.
     */
    val instance: ApiService by lazy {
        // Retrofit rejects a base URL that doesn't end in '/'. The system property points the app
        // at another server, such as the back-end stand-in.
        Retrofit.Builder()
            .baseUrl(System.getProperty("weighscale.base_url") ?: BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
