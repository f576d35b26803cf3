/*
 * Carries a code, a non-null msg and a required, non-null RegThirdResultData payload.
 */
package com.dratavia.abc.bean

data class RegThirdResult(var code:Int, var msg:String, var data:RegThirdResultData)
