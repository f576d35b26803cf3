/*
 * Holds one configuration record: Int switches, URLs, string lists and nullable nested configs;
 * four Int fields default to 0 when omitted.
 */
package com.dratavia.abc.bean

/**
 * Every property but parentControlCycle is a var, so equals and hashCode follow later changes.
 */
data class Template(
        var code:Int,
        var wechat_on:Int,
        var recording_screen:Int,
        var force_update:Int,
        var minor_course_open:Int = 0,
        var recommend_update:Int,
        var update_url:String?,
        var update_info:UpdateInfo?,
        var bind_weixin_give_lessons:Int,
        var minor_course_open2:Int = 0,
        var main_speech_services:List<String>,
        var open_course_open:Int = 0,
        var open_course_url:String,
        var replay_config:ReplayConfig?,
        var special_instructions:List<String>,
        var ASR_server_judge:Int,
        var android_activity_img:String,
        var parentControl:Int,
        var record_config:RecordConfig?,  //这个字段是个录音参数设置相关的
        val parentControlCycle: Long?
)
