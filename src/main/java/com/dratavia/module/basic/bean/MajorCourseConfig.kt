/*
 * Holds an integer level with five string fields; only backgroundColor may be null.
 */
package com.dratavia.module.basic.bean

data class MajorCourseConfig(
        val level: Int,
        val backgroundImage: String,
        val headBackgroundColor: String,
        val backIcon: String,
        val headItemTextColor: String,
        val backgroundColor: String?)
