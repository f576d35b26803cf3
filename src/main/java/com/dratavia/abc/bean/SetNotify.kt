/*
 * Holds a read-only, non-null url, an Int notifyNum and a landscape flag.
 */
package com.dratavia.abc.bean

data class SetNotify(
    val url: String,
    val notifyNum: Int,
    val landscape: Boolean
)
