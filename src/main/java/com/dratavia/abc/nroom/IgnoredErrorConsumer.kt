/*
 * Error consumer whose accept discards the throwable without logging it.
 */
package com.dratavia.abc.nroom

import io.reactivex.functions.Consumer

object IgnoredErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
    }
}
