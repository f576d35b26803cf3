/*
 * Holds one lesson's descriptive and paging fields as a mutable data class that Java serialization
 * can write whole.
 */
package com.dratavia.abc.bean

import java.io.Serializable

/**
 * Serializing fails unless the teacher and banner values are Serializable or null.
 */
data class SystemLesson(
    var systemLessonName: String?,
    var description: String?,
    var cid: String?,
    var lessonPic: String?,
    var title: String?,
    var unit: Int,
    var lesson: Int,
    var level: Int,
    var lessonType: String?,
    var type: String?,
    var typeName: String?,
    var typeDescription: String?,
    var teacher: Teacher?,
    var lessonInfo: String?,
    var toPage: Int,
    var landscape: Boolean,
    var pageUrl: String?,
    var systemLessonBannerVO: SecondSystemLesson?,
    var levelName: String?,
    var unitInfo: String?
) : Serializable
