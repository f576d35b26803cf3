/*
 * Login response fields; only hasPhoneNum is var, so only it can change.
 */
package com.dratavia.module.login.bean

data class LoginResult(val putaoid:Int, val token: String, val exist: Boolean, val showPopUp:Boolean, var hasPhoneNum:Boolean)
