package com.dratavia.abc.bean.pojo

/**
 * An edge of the timeline from the node with actionsID source to the node with actionsID target;
 * source "0" starts the timeline. isFinished is run state.
 */
class Link(
    var source: String,
    var target: String,
    var delay: String,
    var isFinished: Boolean
)
