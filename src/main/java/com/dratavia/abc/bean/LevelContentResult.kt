/*
 * Status code, message, count and nullable list of level summaries.
 */
package com.dratavia.abc.bean

data class LevelContentResult(
    var code: Int,
    var msg: String,
    var count: Any,
    var data: List<LevelContent>?
)
