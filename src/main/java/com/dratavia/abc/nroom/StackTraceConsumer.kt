/*
 * Prints the stack trace of each received error, ignoring nulls.
 */
package com.dratavia.abc.nroom

import io.reactivex.functions.Consumer

internal object StackTraceConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        t?.printStackTrace()
    }

}
