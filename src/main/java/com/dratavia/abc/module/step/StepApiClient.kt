/*
 * Holds one StepCourseApi, built on first access, sharing EventTracker's base URL and HTTP client.
 */
package com.dratavia.abc.module.step

import retrofit2.Retrofit
import com.dratavia.module.basic.EventTracker
import retrofit2.converter.gson.GsonConverterFactory

object StepApiClient {
    val api: StepCourseApi = Retrofit.Builder()
        .baseUrl(EventTracker.baseUrl)
        .client(EventTracker.okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(StepCourseApi::class.java)
}
