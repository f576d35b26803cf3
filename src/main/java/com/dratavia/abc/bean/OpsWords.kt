/*
 * Holds a list of option indices plus one separate right index.
 */
package com.dratavia.abc.bean

data class OpsWords(
        var optionsIndex: List<Int>,
        var rightIndex: Int
)
