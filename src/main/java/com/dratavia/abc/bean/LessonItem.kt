/*
 * Holds a lesson item's cid, title and video-list URL, all non-null.
 */
package com.dratavia.abc.bean

data class LessonItem(
        var cid: String,
        var videoListUrl: String,
        var title: String
)
