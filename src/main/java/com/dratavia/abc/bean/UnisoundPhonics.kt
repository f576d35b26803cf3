/*
 * Holds a score coefficient, a mode string and text, which may be of any type.
 */
package com.dratavia.abc.bean

data class UnisoundPhonics (
    var score_coefficient: Double,
    var mode: String,
    var text: Any
)
