/*
 * Immutable pair of a Long position and a String value.
 */
package com.dratavia.abc.module.music.bean

data class FmLec(
        val position: Long,
        val value: String
)
