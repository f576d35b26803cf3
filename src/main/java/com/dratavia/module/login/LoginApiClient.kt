/*
 * Holds one Retrofit-built LoginApi that shares EventTracker's base URL and HTTP client.
 */
package com.dratavia.module.login

import com.dratavia.module.basic.EventTracker
import retrofit2.Retrofit

object LoginApiClient {

    /**
     * Built on first access to the object; Gson maps JSON bodies.
     */
    val api: LoginApi = Retrofit.Builder()
            .baseUrl(EventTracker.baseUrl)
            .client(EventTracker.okHttpClient)
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .build().create(LoginApi::class.java)


}
