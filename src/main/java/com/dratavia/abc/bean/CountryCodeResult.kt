/*
 * Envelope holding an integer code, a message and a non-null CountryCodeResultData payload.
 */
package com.dratavia.abc.bean

data class CountryCodeResult(
    var code: Int,
    var msg: String,
    var data: CountryCodeResultData
)
