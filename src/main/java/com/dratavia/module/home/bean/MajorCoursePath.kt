/*
 * Holds a list of MajorPathConfig entries under the same levelConfigs name as its sibling holders.
 */
package com.dratavia.module.home.bean

data class MajorCoursePath(
    val levelConfigs: List<MajorPathConfig>
)
