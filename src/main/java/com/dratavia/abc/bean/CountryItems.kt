/*
 * Element type of CountryCodes.items; it has the same fields as CountryCodeResultItems, but the
 * two classes are distinct types.
 */
package com.dratavia.abc.bean

data class CountryItems(
    var country: String,
    var code: String,
    var preg: String
)
