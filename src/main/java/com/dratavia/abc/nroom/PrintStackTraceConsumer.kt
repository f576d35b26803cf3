/*
 * RxJava error consumer that prints each received throwable's stack trace.
 */
package com.dratavia.abc.nroom

object PrintStackTraceConsumer : io.reactivex.functions.Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
    }
}
