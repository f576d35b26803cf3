/*
 * Pairs a level number and an Int selected value with a KetLevelDetail, and KetLevel lists these.
 */
package com.dratavia.module.home.bean

data class KetLevelInfo(
    val level: Int,
    val selected: Int,
    val levelInfo: KetLevelDetail,
    )
