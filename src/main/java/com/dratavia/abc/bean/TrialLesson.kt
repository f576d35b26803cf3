package com.dratavia.abc.bean

/**
 * Only lessonUrl may be null; appointmentUrl and reAppointment are always present.
 */
data class TrialLesson(
        var appointmentUrl: String,  //课程预约（网页）
        var lessonUrl: String?,        //课程地址
        var reAppointment: Boolean    //如果 true 就重新预约（网页）
)
