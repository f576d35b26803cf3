/*
 * Plain data holder for one lesson node; the gift, look, read and exam parts are nullable, while
 * the message, preview, lesson, homework, report and summary parts are required.
 */
package com.dratavia.abc.module.step.bean

data class LessonNode(
    var nodeMsg: String,
    var nodeMsgType: Int,
    var nodeMsgPhone: String,
    var nodeType: String,
    var nodeGift: NodeGift?,
    var nodePreview: NodePreview,
    var nodeLesson: NodeLesson,
    var nodeHomework: NodeHomework,
    var nodeReport: NodeReport,
    var nodeSummary: NodeSummary,
    val nodeLook: NodeNormal?,
    val nodeRead: NodeNormal?,
    val integral: Int,
    val nodeKetExam: KetExam?
) {
}
