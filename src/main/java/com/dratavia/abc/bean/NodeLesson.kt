/*
 * Carries the data for one formal lesson entry: where to load it, whether it is answered or
 * locked, its timing, its orientation, its prompt and its points cost.
 */
package com.dratavia.abc.bean

/**
 * All eleven fields are mutable; only lessonIntegral may be null, and equals and copy cover every
 * field.
 */
data class NodeLesson(

        // 正式课url
        var lessonImgURL: String,
        var lessonName: String,
        // 是否提交作答
        var lessonStatus: Boolean,
        var lessonStars: Int,
        var lessonLocked: Boolean,
        // 系统时间
        var lessonSystime: Long,
        // 正式课开始时间
        var lessonStartTime: Long,
        // 预约课程url
        var lessonAppointmentURL: String,
        // 正式课 横屏or竖屏
        var lessonLandscape: Boolean,
        // 正式课提示语语
        var lessonMsg: String,
        // 正式课所需积分
        var lessonIntegral: Int?)
