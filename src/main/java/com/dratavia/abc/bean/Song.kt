/*
 * Song entry; data-class equality compares all five constructor fields.
 */
package com.dratavia.abc.bean

data class Song(
        var coverImgUrl: String,
        var title: String,
        var level: Int,
        var songId: String,
        var id: Int
)
