/*
 * Carries one lesson order's prices, times and payment URL; Serializable, so it can be passed as
 * one object.
 */
package com.dratavia.abc.bean

import java.io.Serializable

data class LessonOrder(var type: String, var goodsName: String, var sellPrice: Float, var originalPrice: Float, var sysTime: Long, var payURL: String, var goodsId: Int, var expireTime: Long): Serializable {
}
