/*
 * Holds a Int unit, an expireTime kept as a String, and an isShow flag.
 */
package com.dratavia.abc.bean

data class MonthCardData(
    var unit: Int,
    var expireTime: String,
    var isShow: Boolean
)
