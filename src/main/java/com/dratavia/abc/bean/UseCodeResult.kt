/*
 * Groups a numeric code, a message string and a Data payload into one mutable value.
 */
package com.dratavia.abc.bean

data class UseCodeResult(
    var code: Int,
    var msg: String,
    var data: Data
)
