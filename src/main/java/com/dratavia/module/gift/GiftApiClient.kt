/*
 * Builds a single Retrofit implementation of GiftApi when the object is first used. It reuses
 * EventTracker's base URL and OkHttp client, and Gson parses the responses.
 */
package com.dratavia.module.gift

import com.dratavia.module.basic.EventTracker
import retrofit2.Retrofit

/**
 * Gift 模块 API 客户端
 */
object GiftApiClient {
    
    private val api: GiftApi = Retrofit.Builder()
        .baseUrl(EventTracker.baseUrl)
        .client(EventTracker.okHttpClient)
        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
        .build()
        .create(GiftApi::class.java)
    
    fun getApi(): GiftApi = api
}
