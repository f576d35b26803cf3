/*
 * Holds an Int putaoid, a token and three flags; only showPopUp is read-only.
 */
package com.dratavia.abc.bean

data class RegThirdResultData(var putaoid:Int, var token:String, var hasPhoneNum:Boolean, var exist : Boolean,
                              val showPopUp : Boolean)
