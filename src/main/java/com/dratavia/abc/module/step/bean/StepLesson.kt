package com.dratavia.abc.module.step.bean

/**
 * Equality and hashing cover every field, including the mutable content list.
 */
data class StepLesson(
    //课件标题
    var lessonTitle: String,
    //课件ID
    var lessonCid: String,
    //课件内容KEY
    var lessonContentKey: String,
    //课件位置
    var taotaoLocation: Int,
    //课件内容
    var lessonContent: MutableList<String>,
    //礼物icon地址
    var lessonGiftImgURL: String,
    //排课节点
    var lessonNode: LessonNode,
    //lesson的层级
    var level: Int
)
