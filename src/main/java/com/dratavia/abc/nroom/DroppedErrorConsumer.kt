/*
 * Error consumer that discards every throwable, so failures pass without logging.
 */
package com.dratavia.abc.nroom

import io.reactivex.functions.Consumer

/**
 * Ignores errors.
 */
object DroppedErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
    }
}
