/*
 * Data holder for a video URL together with its version string.
 */
package com.dratavia.abc.bean

data class VideoInfo(
        var url:String,
        var version:String
)
