/*
 * Holds a node's gift state: lock, use and show flags, two image URLs and a hint message.
 */
package com.dratavia.abc.module.step.bean

data class NodeGift(
    var giftLocked: Boolean,
    //礼物是否上锁
    var giftImgURL: String,
    //礼物图片
    var giftUsed: Boolean,
    //礼物是否使用
    var giftShow: Boolean,
    var giftBoxImgURL: String,
    var giftMsg: String
    //提示
) {
}
