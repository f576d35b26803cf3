/*
 * Mutable data holder for one entry in a HomeItem's bottoms list, compared field by field.
 */
package com.dratavia.abc.bean

data class HomeItemBottom(
        var url: String,
        var landscape: Boolean,
        var text: String,
        var itemType: String,
        var locked: Boolean,
        var used: Boolean,
        var cardSize: Int
)
