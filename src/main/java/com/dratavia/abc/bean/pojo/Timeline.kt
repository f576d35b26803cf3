package com.dratavia.abc.bean.pojo

/**
 * The graph of one scene: nodes of actions joined by links.
 */
class Timeline(
    var links: List<Link>,
    var nodes: List<Node>
)
