/*
 * Rounds a double half-up to a fixed number of decimals, using BigDecimal's decimal form of the
 * value.
 */
package com.dratavia.abc.utils

import java.math.BigDecimal
import java.math.RoundingMode

object NumberUtils {

    /**
     * 四舍五入保留 scale 位小数
     */
    fun round(value: Double, scale: Int): Double =
        BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).toDouble()
}
