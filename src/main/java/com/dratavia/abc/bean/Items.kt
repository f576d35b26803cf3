/*
 * Holds four mutable values: level and numbers as integers, and image and name as strings.
 */
package com.dratavia.abc.bean

data class Items(
        var level: Int,
        var numbers: Int,
        var image: String,
        var name: String)
