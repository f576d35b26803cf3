/*
 * Result pair of an integer status code and a message.
 */
package com.dratavia.abc.bean

data class CheckResult(var code:Int,var msg:String)
