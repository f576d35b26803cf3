package com.dratavia.abc.bean.pojo

/**
 * The hint shown time seconds into an interaction.
 */
class Midway(
    var info: String,
    var time: Long
)
