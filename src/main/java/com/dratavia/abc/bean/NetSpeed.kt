/*
 * Holds a code together with TTFB, length, cost and a Float speed.
 */
package com.dratavia.abc.bean

data class NetSpeed(
    var code: Int,
    var TTFB: Long,
    var length: Int,
    var cost: Long,
    var speed: Float

)
