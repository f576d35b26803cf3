/*
 * Carries one result string with a last-part flag, session id, source and Long cost.
 */
package com.dratavia.abc.bean

data class SpeechResult(
    var result: String,
    var isLast: Boolean,
    var wx_session_id: String,
    var from: String,
    var wechatCost: Long
)
