/*
 * Holds a trial window's times, a status and an optional appointment link.
 */
package com.dratavia.abc.bean

data class TrialInfo(
        var startTime: Long,    //体验有效期开始
        var endTime: Long,      //体验有效期结束
        var currentTime: Long,  //当前时间
        var status: Int,
        var appointmentUrl: String?,
        var tag: String?
)
