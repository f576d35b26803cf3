/*
 * Immutable record that pairs a list of Song entries with one integer level.
 */
package com.dratavia.abc.module.music.bean

data class FmList(
        val list: List<Song>,
        val level: Int
)
