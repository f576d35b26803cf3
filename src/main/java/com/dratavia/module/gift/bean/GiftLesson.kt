/*
 * One lesson's image, lock state and a mutable finished flag.
 */
package com.dratavia.module.gift.bean

data class GiftLesson(
    val lesson: Int,
    val imageUrl: String,
    val imageId: Int,
    val locked: Boolean,
    var finish: Boolean
)
