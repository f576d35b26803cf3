/*
 * Describes a lesson node with message fields, a type string, and non-null gift, preview, lesson,
 * homework, report and summary parts, each of which must be supplied.
 */
package com.dratavia.abc.bean

data class LessonNode(var nodeMsg: String,
                      var nodeMsgType: Int,
                      var nodeMsgPhone: String,

                      var nodeType: String,
                      var nodeGift: NodeGift,
                      var nodePreview: NodePreview,
                      var nodeLesson: NodeLesson,
                      var nodeHomework: NodeHomework,
                      var nodeReport: NodeReport,
                      var nodeSummary: NodeSummary)
