/*
 * Combines a list of integer user levels, a list of GiftUnit entries and one integer level.
 */
package com.dratavia.abc.bean

data class Gift (var userLevels: List<Int>, var units: List<GiftUnit>, var level:Int)
