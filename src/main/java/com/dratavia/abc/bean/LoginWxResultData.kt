/*
 * Bundles an integer id and a token with two flags, of which only showPopUp is read-only.
 */
package com.dratavia.abc.bean

data class LoginWxResultData(
    var putaoid: Int,
    var token: String,
    var hasPhoneNum: Boolean,
    val showPopUp: Boolean
)
