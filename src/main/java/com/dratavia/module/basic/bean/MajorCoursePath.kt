/*
 * Wraps a non-null list of MajorPathConfig entries; an empty list is allowed.
 */
package com.dratavia.module.basic.bean

data class MajorCoursePath(
    val levelConfigs: List<MajorPathConfig>
)
