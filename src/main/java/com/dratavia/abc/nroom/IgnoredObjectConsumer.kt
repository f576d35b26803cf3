/*
 * Consumer that accepts any value and leaves it unused.
 */
package com.dratavia.abc.nroom

import io.reactivex.functions.Consumer

object IgnoredObjectConsumer : Consumer<Any> {
    override fun accept(value: Any) {
    }
}
