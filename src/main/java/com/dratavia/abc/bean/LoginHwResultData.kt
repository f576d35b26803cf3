/*
 * Login payload with token and two flags; only showPopUp is read-only.
 */
package com.dratavia.abc.bean

data class LoginHwResultData(
    var putaoid: Int,
    var token: String,
    var hasPhoneNum: Boolean,
    val showPopUp: Boolean
)
