/*
 * Immutable value that holds a selected level, two description strings and a list of KetLevelInfo
 * entries.
 */
package com.dratavia.module.home.bean

data class KetLevel(
    val selectedLevel: Int,
    val desc1: String,
    val desc2: String,
    val  levelInfos : List<KetLevelInfo>
)
