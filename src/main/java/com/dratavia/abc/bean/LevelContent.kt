/*
 * Holds one level's summary: title, lesson, word and sentence counts.
 */
package com.dratavia.abc.bean

data class LevelContent(
    var id: Int,
    var level: Int,
    var title: String,
    var lessonNum: Int,//课程数量
    var wordNum: Int,//单词数量
    var sentenceNum: Int,//句子数量
    var introUrl: String
)
