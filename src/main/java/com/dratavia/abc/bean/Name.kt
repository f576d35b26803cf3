/*
 * Pairs an enName with a cnName and a mutable select flag.
 */
package com.dratavia.abc.bean

data class Name(
    var enName: String,
    var cnName: String,
    var select: Boolean
)
