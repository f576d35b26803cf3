/*
 * Immutable record that bundles a Song with two flags and an integer level.
 */
package com.dratavia.abc.module.music.bean

data class FmLikeResult(
        val song: Song,
        val isLike: Boolean,
        val result: Boolean,
        val level: Int
)
