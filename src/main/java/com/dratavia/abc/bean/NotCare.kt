/*
 * Pairs an integer code with a message string, both mutable.
 */
package com.dratavia.abc.bean

data class NotCare(
    var code: Int,
    var msg: String
)
