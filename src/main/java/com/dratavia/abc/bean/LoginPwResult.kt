package com.dratavia.abc.bean

/**
 * @description 密码登录返回结果
 */

data class LoginPwResult(
        var code: Int,
        var msg: String,
        var data: LoginPwResultData
)
