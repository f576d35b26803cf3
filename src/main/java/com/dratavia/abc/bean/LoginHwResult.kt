/*
 * Status code and message wrapping one non-null login payload.
 */
package com.dratavia.abc.bean

data class LoginHwResult(
    var code: Int,
    var msg: String,
    var data: LoginHwResultData
)
