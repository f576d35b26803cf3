/*
 * Error consumer that swallows each throwable with no logging or rethrow.
 */
package com.dratavia.abc.nroom

import io.reactivex.functions.Consumer

object QuietErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
    }
}
