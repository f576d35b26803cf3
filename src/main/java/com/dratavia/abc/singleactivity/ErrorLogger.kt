/*
 * An Rx error consumer that prints the stack trace of each throwable it receives.
 */
package com.dratavia.abc.singleactivity

import io.reactivex.functions.Consumer

object ErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
    }
}
