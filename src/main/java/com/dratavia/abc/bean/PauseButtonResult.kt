/*
 * Pairs a result code with an integer pause button value.
 */
package com.dratavia.abc.bean

data class PauseButtonResult(
    var code: Int,
    var pauseButton: Int
)
