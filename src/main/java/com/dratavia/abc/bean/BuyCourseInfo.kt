/*
 * Pairs a course position with an integer count of what remains.
 */
package com.dratavia.abc.bean

data class BuyCourseInfo(var courseId: CoursePosition, var remaining: Int)
