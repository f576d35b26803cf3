/*
 * Has the same shape as ResetPwResult: a mutable Int code and a non-null String message.
 */
package com.dratavia.abc.bean

data class SetPwResult(
        var code: Int,
        var msg: String
)
