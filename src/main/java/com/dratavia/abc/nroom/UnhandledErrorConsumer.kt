/*
 * Error consumer whose accept is empty, dropping every throwable unlogged.
 */
package com.dratavia.abc.nroom

import io.reactivex.functions.Consumer

object UnhandledErrorConsumer : Consumer<Throwable> {
    override fun accept(it: Throwable) {
    }
}
