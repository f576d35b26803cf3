/*
 * Error consumer with an empty accept, so failures reaching it vanish silently.
 */
package com.dratavia.abc.nroom

import io.reactivex.functions.Consumer

object NoOpErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
    }
}
