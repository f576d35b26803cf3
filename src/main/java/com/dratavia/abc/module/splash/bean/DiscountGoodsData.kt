/*
 * Plain mutable data holder for one discounted goods offer, with every field declared as a
 * constructor property.
 */
package com.dratavia.abc.module.splash.bean

/**
 * Both prices are Int values, and payUrl is the only nullable field.
 */
data class DiscountGoodsData(
        var goodsName: String,// 商品名称
        var originalPrice: Int,// 原价
        var detail: String,// 规格描述
        var sellPrice: Int,// 售价
        var activityEndSecond: Long,
        var sysTimeSecond: Long,// 系统时间秒
        var discountBuyRecordId: Int,// 折扣buy记录ID
        var id: Int,
        var isUsed: Int,
        var payUrl: String?
)
