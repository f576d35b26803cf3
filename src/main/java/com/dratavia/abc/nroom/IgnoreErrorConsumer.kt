/*
 * RxJava error consumer that swallows every throwable and does nothing.
 */
package com.dratavia.abc.nroom

object IgnoreErrorConsumer : io.reactivex.functions.Consumer<Throwable> {
    override fun accept(t: Throwable) {
    }
}
