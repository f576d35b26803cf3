/*
 * Groups an ordered list of Node entries under a level, unit and cid.
 */
package com.dratavia.abc.bean

data class LessonPath(
    var level: Int,
    var unit: Int,
    var cid: String,
    var nodes: List<Node>
){
}
