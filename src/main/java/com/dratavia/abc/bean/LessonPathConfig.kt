/*
 * Holds Config entries nested two deep, a list of lists, in bizData.
 */
package com.dratavia.abc.bean

data class LessonPathConfig(
    var bizData: List<List<Config>>
) {
}
