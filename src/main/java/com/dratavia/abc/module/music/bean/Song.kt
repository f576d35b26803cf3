/*
 * Song record whose fields are all read-only except the collected and playing flags.
 */
package com.dratavia.abc.module.music.bean

data class Song(
        val songId: String,
        val level: Int,
        val unit: Int,
        val title: String,
        val author: String?,
        val duration: Int,
        val audioUrl: String,
        val coverImgUrl: String,
        val lrcUrl: String,
        var isCollected: Boolean,
        var isPlaying: Boolean = false
)
