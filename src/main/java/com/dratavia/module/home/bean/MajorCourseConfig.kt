/*
 * Holds one level's header styling: background image, header and text colors, and back icon, all
 * as strings.
 */
package com.dratavia.module.home.bean

data class MajorCourseConfig(
    val level: Int,
    val backgroundImage: String,
    val headBackgroundColor: String,
    val backIcon: String,
    val headItemTextColor: String
)
