/*
 * Pairs a mutable Int code with a String message that cannot be null.
 */
package com.dratavia.abc.bean

data class ResetPwResult(
        var code: Int,
        var msg: String
)
