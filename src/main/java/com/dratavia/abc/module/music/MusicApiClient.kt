/*
 * Singleton that builds one MusicApi proxy the first time it is used. It takes its base URL and
 * OkHttp client from EventTracker and converts JSON with Gson. musicApi hands out the same
 * instance every time.
 */
package com.dratavia.abc.module.music

import com.dratavia.module.basic.EventTracker
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object MusicApiClient {
    private val api: MusicApi

    val musicApi get() = api

    init {
        api = Retrofit.Builder()
            .baseUrl(EventTracker.baseUrl)
            .client(EventTracker.okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(MusicApi::class.java)
    }
}
