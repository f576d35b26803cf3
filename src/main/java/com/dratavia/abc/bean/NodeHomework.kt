/*
 * Holds a homework item's link, name, message, flags and two counts; only homeworkIntegral is
 * nullable.
 */
package com.dratavia.abc.bean

data class NodeHomework(
        var homeworkURL: String,
        var homeworkName: String,
        var homeworkStatus: Boolean,
        var homeworkGrapes: Int,
        var homeworkLocked: Boolean,
        var homeworkLandscape: Boolean,
        var homeworkMsg: String,
        var homeworkIntegral: Int?

)
