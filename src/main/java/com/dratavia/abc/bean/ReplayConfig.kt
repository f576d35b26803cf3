/*
 * Holds three mutable Int mute settings, and equality compares all three values.
 */
package com.dratavia.abc.bean

data class ReplayConfig(
        var t_mute: Int,
        var s_mute: Int,
        var wav_mute: Int
)
