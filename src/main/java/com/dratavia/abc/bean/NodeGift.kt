/*
 * Holds a gift's two image links, its message and its locked, used and shown flags.
 */
package com.dratavia.abc.bean

data class NodeGift(
        var giftLocked: Boolean,
        var giftImgURL: String,
        var giftUsed: Boolean,
        var giftShow: Boolean,
        var giftBoxImgURL: String,
        var giftMsg: String

)
