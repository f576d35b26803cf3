/*
 * Wraps a response code, message and mutable list of discount goods.
 */
package com.dratavia.abc.module.splash.bean

data class DiscountGoodsResult(
        var code: Int,
        var msg: String,
        var data: MutableList<DiscountGoodsData>
)
