package com.dratavia.abc.bean

/**
 * 国家码
 */
data class CountryCodes(
    var code: Int,
    var items: List<CountryItems>
)
