/*
 * Payload of CountryCodeResult, carrying its entries as a list of CountryCodeResultItems.
 */
package com.dratavia.abc.bean

data class CountryCodeResultData(
    var items: List<CountryCodeResultItems>
)
