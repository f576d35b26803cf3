package com.dratavia.abc.bean

/**
 * Prices are plain Int values; the end time and system time are Long seconds.
 */
data class DiscountGoodsVO(
        var goodsName: String,//商品名称
        var originalPrice: Int,//商品原价
        var sellPrice: Int,//商品售价
        var detail: String,//商品优惠描述文案
        var activityEndSecond: Long,//活动结束时间
        var sysTimeSecond: Long,//系统时间
        var payUrl: String,//支付链接
)
