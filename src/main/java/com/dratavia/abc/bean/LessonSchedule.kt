/*
 * Describes one scheduled lesson: title, cid, content key, content strings, location, gift image
 * URL, its LessonNode and level.
 */
package com.dratavia.abc.bean

data class LessonSchedule(
    var lessonTitle: String,
    var lessonCid: String,
    var lessonContentKey: String,
    var lessonLocation: Int,
    var lessonContent: List<String>,
    var lessonGiftImgURL: String,
    var lessonNode: LessonNode,
    var level: Int
){
}
