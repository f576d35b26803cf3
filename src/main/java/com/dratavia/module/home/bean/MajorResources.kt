/*
 * Groups the MajorCoursePath, MajorCourseLevel and MajorCourseDetail page data into one value.
 */
package com.dratavia.module.home.bean

data class MajorResources(val coursePathPage:MajorCoursePath,
                          val courseLevelSelectPage:MajorCourseLevel,
                          val courseDetailPage:MajorCourseDetail
)
