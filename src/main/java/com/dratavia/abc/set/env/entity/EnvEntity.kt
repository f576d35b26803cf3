package com.dratavia.abc.set.env.entity

/**
 * One environment-check report, in the fields of the deviceCheck endpoint: speeds in KB/s, and
 * 1 or 0 for whether the speaker, microphone and camera worked.
 */
data class EnvEntity(
    val beginTime: Long,
    val speedCdn: Float,
    val speedCos: Float,
    val speaker: Int,
    val microphone: Int,
    val camera: Int,
    val repType: Int
)
