/*
 * Pairs a type string with a song list editable in place.
 */
package com.dratavia.abc.bean

data class SongLesson(
        var type: String,
        var song: MutableList<Song>)
