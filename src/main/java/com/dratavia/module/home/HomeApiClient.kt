/*
 * Builds one Retrofit instance on EventTracker's base URL and OkHttp client with a Gson converter,
 * and exposes a single HomeApi proxy through three accessors.
 */
package com.dratavia.module.home

import com.dratavia.module.basic.EventTracker
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object HomeApiClient {

    private val retrofit = Retrofit.Builder()
        .run {
            baseUrl(EventTracker.baseUrl)
            client(EventTracker.okHttpClient)
            addConverterFactory(GsonConverterFactory.create())
            build()
        }

    /**
     * Renaming the getter to api avoids a JVM signature clash with the explicit getApi() below,
     * which would otherwise compile to the same name.
     */
    @get:JvmName("api")
    val api = retrofit.create(HomeApi::class.java)

    /**
     * The same service under the names the view models use.
     */
    fun getApi(): HomeApi = api

    val instance: HomeApi
        get() = api
}
