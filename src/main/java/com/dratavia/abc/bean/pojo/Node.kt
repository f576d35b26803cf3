package com.dratavia.abc.bean.pojo

/**
 * A timeline node: the actions that run together once a link reaches actionsID.
 */
class Node(
    var actionsID: String,
    var actions: List<Action>
)
