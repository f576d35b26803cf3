/*
 * Wraps a non-null list of MajorCourseConfig entries as one value.
 */
package com.dratavia.module.basic.bean

data class MajorCourseDetail(
        val levelConfigs: List<MajorCourseConfig>)
