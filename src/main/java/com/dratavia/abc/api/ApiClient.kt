/*
 * Builds one shared Api implementation on EventTracker's base URL and OkHttpClient, reached as
 * ApiClient.instance.api. Gson converts the bodies and RxJava2 adapts the Observable returns.
 */
package com.dratavia.abc.api

import com.dratavia.module.basic.EventTracker

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient {

    companion object {
        /**
         * Created once on first access; other threads wait until it is built.
         */
        val instance: ApiClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ApiClient() }
        val baseUrl = EventTracker.baseUrl
        val secretUrl = baseUrl + "/course/live/get_secret?"
        val httpClient = EventTracker.okHttpClient
    }

    val api: Api = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(Api::class.java)

}
