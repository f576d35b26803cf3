/*
 * Holds one level's image strings: the page background plus the card's background, middle and
 * bottom images.
 */
package com.dratavia.module.home.bean

data class MajorLevelConfig(
    val level: Int,
    val backgroundImage: String,
    val cardBackgroundImage: String,
    val cardMiddleImage: String,
    val cardBottomImage: String
)
