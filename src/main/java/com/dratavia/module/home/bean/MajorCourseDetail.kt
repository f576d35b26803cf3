/*
 * Holds a list of MajorCourseConfig header styles, each tagged with its own level number.
 */
package com.dratavia.module.home.bean

data class MajorCourseDetail(
    val levelConfigs: List<MajorCourseConfig>
    )
