/*
 * Data holder for a code, a string payload and an optional nullable message.
 */
package com.dratavia.abc.bean

data class WavSecret(
    var code: Int,
    var data: String,
    var message: String?
)
