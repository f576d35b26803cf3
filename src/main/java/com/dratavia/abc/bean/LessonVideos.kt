/*
 * Pairs an integer code with a list of lesson items.
 */
package com.dratavia.abc.bean

data class LessonVideos(var code: Int,
  var lessons: List<LessonItem>)
