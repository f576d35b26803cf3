package com.dratavia.abc.bean

/**
 * @description 登录校验结果
 */
data class LoginVerify(var code: Int,
                    var vcode: String?,//返回的验证码
                    var msg: String?)
