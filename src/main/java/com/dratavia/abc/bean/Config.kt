/*
 * Mutable data class pairing two strings, type and cid, with value-based equality.
 */
package com.dratavia.abc.bean

data class Config(
    var type: String,
    var cid: String
)
