/*
 * Describes one lesson by its number, an image URL, a locked flag and an integer image id.
 */
package com.dratavia.abc.bean

data class GiftLesson(var lesson: Int, var imageUrl: String, var locked: Boolean, var imageId: Int)
