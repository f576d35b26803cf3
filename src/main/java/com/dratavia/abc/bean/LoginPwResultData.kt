package com.dratavia.abc.bean

/**
 * @description 密码登录返回结果集
 */

data class LoginPwResultData(
    var putaoid: Int,/*登录的用户id*/
    var token: String,/*登录的用户token*/
    val showPopUp: Boolean
)
