/*
 * Describes one node by its type and cid, plus mutable unit, level, position and size values and
 * an optional detail.
 */
package com.dratavia.module.home.bean

data class MajorNod(
    val type: String,
    val cid: String,
    var unit: Int,
    var realLevel: Int,
    var detail: MajorNodDetail?,
    var index: Int,
    var size: Int
)
