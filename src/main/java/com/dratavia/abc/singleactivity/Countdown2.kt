/*
 * Maps an Rx interval tick to seconds left: with total 30, tick 0 gives 29.
 */
package com.dratavia.abc.singleactivity

import io.reactivex.functions.Function

class Countdown2 (private val total: Long) : Function<Long, Long> {
    override fun apply(it: Long): Long = remaining(it)
    fun remaining(it: Long): Long = total - it - 1
}
