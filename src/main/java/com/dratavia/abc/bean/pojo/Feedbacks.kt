package com.dratavia.abc.bean.pojo

/**
 * The outcomes of an interaction; midway may be absent.
 */
class Feedbacks(
    var succ: Feedback,
    var fail: Feedback,
    var timeout: Feedback,
    var midway: Midway?,
    var countdown: Countdown
)
