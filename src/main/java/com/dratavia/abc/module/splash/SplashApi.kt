/*
 * Retrofit endpoints for the splash module; both are suspend calls returning the shared Result
 * wrapper.
 */
package com.dratavia.abc.module.splash

import com.dratavia.abc.module.splash.bean.DiscountGoodsData
import com.dratavia.abc.module.splash.bean.HuaweiLink
import com.dratavia.module.basic.bean.Result
import retrofit2.http.GET
import retrofit2.http.Query

interface SplashApi {
    /**
     * PushOrderActivity calls this with an order id as goodsId.
     */
    @GET("/course/goods/goods/discountGood")
    suspend fun getDiscountGoods(@Query("goodsId") goodsId: Int): Result<List<DiscountGoodsData>>

    @GET("/course_v2/course/camp/lessonPath")
    suspend fun getHuaweiLink(
        @Query("level") level: String,
        @Query("courseType") type: String,
        @Query("cid") cid: String
    ): Result<HuaweiLink>
}
