/*
 * Envelope holding an integer code, a message and a non-null ConfigResultData payload.
 */
package com.dratavia.abc.bean

data class ConfigResult(
    var code: Int,
    var msg: String,
    var data: ConfigResultData
)
