package com.dratavia.abc.bean

/**
 * @description 短信登录返回结果
 */

data class LoginMessgeCodeResult(
    var code: Int,
    var msg: String,
    var data: LoginMessgeCodeResultData
)
