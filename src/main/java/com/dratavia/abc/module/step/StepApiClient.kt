package com.dratavia.abc.module.step

import com.dratavia.module.basic.ApiConfig
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The Retrofit instance is built once, on first access to this object, and shares ApiConfig's
 * OkHttp client.
 */
object StepApiClient {
    val api: StepCourseApi = Retrofit.Builder()
        .baseUrl(ApiConfig.getBaseUrl())
        .client(ApiConfig.getOkHttpClient())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(StepCourseApi::class.java)
}
