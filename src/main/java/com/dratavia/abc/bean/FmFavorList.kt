/*
 * Bundles a message, an integer code and a list of Songs as one mutable value object.
 */
package com.dratavia.abc.bean

data class FmFavorList(var msg: String,
                       var data: List<Songs>,
                       var code: Int)
