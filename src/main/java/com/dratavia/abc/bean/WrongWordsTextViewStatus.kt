package com.dratavia.abc.bean

/**
 * Colors are written as 0xRRGGBB literals, so the top byte is zero.
 */
enum class WrongWordsTextViewStatus(var argb : Int){
    //共计四种  开始的  点击的  对的  错的
    NORMAL(0xE8E7E1),
    HAND_SELECTED(0xFFF2BC),
    MACHINE_RIGHT_SELECTED(0x32B96E),
    MACHINE_WRONG_SELECTED(0xFFC3C3)

}
