/*
 * Wraps a non-null list of MajorMineConfig entries, compared by value as a data class.
 */
package com.dratavia.module.basic.bean

data class MajorCourseMine(
    val levelConfigs: List<MajorMineConfig>
)
