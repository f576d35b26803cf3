package com.dratavia.abc.bean

/**
 * @description 短信登录返回结果集
 */

data class LoginMessgeCodeResultData(
    var putaoid: Int,/*登录的用户id*/
    var token: String,/*登录的用户token*/
    var exist: Boolean,
    val showPopUp: Boolean
)
