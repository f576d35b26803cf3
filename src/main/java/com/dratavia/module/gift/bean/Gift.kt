/*
 * Groups a level number with its user levels and gift units.
 */
package com.dratavia.module.gift.bean

data class Gift(
    val level: Int,
    val userLevels: List<Any>,
    val units: List<GiftUnit>
)
