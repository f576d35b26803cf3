package com.dratavia.abc.bean.pojo

/**
 * Course-wide settings of a lesson.
 */
class CourseInfo(var sayNamePrefix: String)
