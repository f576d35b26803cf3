/*
 * Declares the Retrofit suspend endpoints for fetching the gift list and reporting a finished
 * unit.
 */
package com.dratavia.module.gift

import com.dratavia.module.basic.bean.Result
import com.dratavia.module.gift.bean.GiftResult
import retrofit2.http.GET
import retrofit2.http.Query

interface GiftApi {
    @GET("course/app/v2/gift/list")
    suspend fun getGiftList(): GiftResult

    /**
     * The level and unit go out as query parameters.
     */
    @GET("course/app/v2/saveGift")
    suspend fun saveGift(@Query("level") level: Int,
                         @Query("unit") unit: Int): Result<Any?>
}
