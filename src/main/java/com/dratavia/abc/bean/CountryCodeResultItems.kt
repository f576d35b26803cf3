/*
 * Element type of CountryCodeResultData.items, holding three strings: country, code and preg.
 */
package com.dratavia.abc.bean

data class CountryCodeResultItems(
    var country: String,
    var code: String,
    var preg: String
)
