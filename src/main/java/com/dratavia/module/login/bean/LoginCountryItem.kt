/*
 * Immutable counterpart of Country that has preg but no phone field.
 */
package com.dratavia.module.login.bean

data class LoginCountryItem(val country: String, val code:String, val preg:String)
