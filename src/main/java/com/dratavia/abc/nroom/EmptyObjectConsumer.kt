/*
 * Success consumer that accepts any value and does nothing with it.
 */
package com.dratavia.abc.nroom

import io.reactivex.functions.Consumer

object EmptyObjectConsumer : Consumer<Any> {
    override fun accept(value: Any) {
    }
}
