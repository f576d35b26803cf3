/*
 * One level entry with lock flag and its level, unit, lesson position.
 */
package com.dratavia.abc.bean

data class LevelItem(
    var title: String,
    var cid: String,
    var image: String,
    var lock: Boolean,//是否锁定
    var lessonTag: String,
    var level: Int,
    var unit: Int,
    var lesson: Int,
    var lessonText: String?
)
