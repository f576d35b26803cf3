/*
 * Payload of ConfigResult: two button labels, an integer showType and a page URL string.
 */
package com.dratavia.abc.bean

data class ConfigResultData(
    var firstButtonName: String,
    var secondButtonName: String,
    var showType: Int,
    var pageShowURL: String
)
