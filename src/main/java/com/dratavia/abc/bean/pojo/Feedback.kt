package com.dratavia.abc.bean.pojo

/**
 * One outcome of an interaction (success, failure or timeout); time is the timeout in seconds.
 */
class Feedback(
    var type: String,
    var info: String,
    var time: Int
)
