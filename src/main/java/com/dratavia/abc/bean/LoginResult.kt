package com.dratavia.abc.bean

/**
 * @description 登录结果
 */
data class LoginResult(var code: Int,
                       var msg: String,
                       var putaoid: Int,
                       var token: String,
                       var exist: Boolean,
                       var url: String,
                       var hasPhoneNum: Boolean,
                       var showActivityWind: Boolean,
                       var getCourseUrl: String)
