/*
 * Groups a list of Songs under one integer level, and FmPlayList nests these groups.
 */
package com.dratavia.abc.bean

data class FmLevel(var list: List<Songs>,
                   var level: Int)
