/*
 * Wraps a non-null list of MajorLevelConfig entries; the list may still be empty.
 */
package com.dratavia.module.basic.bean

data class MajorCourseLevel(
    val levelConfigs: List<MajorLevelConfig>
)
