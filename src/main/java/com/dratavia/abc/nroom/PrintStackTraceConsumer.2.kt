package com.dratavia.abc.nroom

import io.reactivex.functions.Consumer

/**
 * Prints the stack trace of each error.
 */
object PrintStackTraceConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        // Only prints to standard error; nothing is rethrown or logged elsewhere.
        throwable.printStackTrace()
    }
}
