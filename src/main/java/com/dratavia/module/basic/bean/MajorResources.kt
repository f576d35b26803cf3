/*
 * Bundles each page's configuration into one immutable value; several pages share the PadPagePage
 * level-list shape.
 */
package com.dratavia.module.basic.bean

data class MajorResources(
    val coursePathPage: MajorCoursePath,
    val courseLevelSelectPage: MajorCourseLevel,
    val courseDetailPage: MajorCourseDetail,
    val homePage: PadPagePage?,
    val themeCoursePage: PadPagePage,
    val readbookPage: PadPagePage,
    val songPage: PadPagePage,
    val version: Int?,
    val courseMinePage: MajorCourseMine?,
    val wordPage: PadPagePage,
    val ketPathPage: PadPagePage
)
