/*
 * Holds a list of MajorLevelConfig entries, each giving one level's card image strings.
 */
package com.dratavia.module.home.bean

data class MajorCourseLevel(
    val levelConfigs: List<MajorLevelConfig>
)
