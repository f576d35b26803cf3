/*
 * Holds a value, a url and a landscape flag, and any of them may be null.
 */
package com.dratavia.abc.bean

data class ScoreInfo(
        var value: String?,
        var url: String?,
        var landscape: Boolean?
)
