package com.dratavia.module.gift.bean

/**
 * One unit's image, level and finish flag, with a reassignable lessons list.
 */
data class GiftUnit(
    val unit: Int,
    val imageUrl: String?,
    var lessons: List<GiftLesson>,
    val level: Int,
    val finish: Boolean
)
