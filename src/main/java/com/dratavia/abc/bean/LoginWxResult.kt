/*
 * Holds a status code and message together with a required, non-null login payload.
 */
package com.dratavia.abc.bean

data class LoginWxResult(
    var code: Int,
    var msg: String,
    var data: LoginWxResultData
)
