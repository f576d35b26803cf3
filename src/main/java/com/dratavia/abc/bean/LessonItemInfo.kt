/*
 * Holds one lesson entry: cover image, page address, style, target page, progress status and lock
 * flag.
 */
package com.dratavia.abc.bean

/**
 * Equality, hashCode and copy() cover all twelve properties; only imgURL, courseId, status and
 * groupType accept null.
 */
data class LessonItemInfo(    var imgURL: String?,       //课程封面图
                          var type: String,
                          var coursePageNodeStyle: LessonStyle,
                          var toPage: Int,
                          var cid: String,
                          var pageURL: String,      //课程地址
                          var courseId: CoursePosition?,
                          var landscape: Boolean,      //是否横屏
                          var lessonType: String,     //课程类型
                          var status: LessonProgress?,      //课程状态
                          var lock: Boolean,
                          var groupType: String?)
