package com.dratavia.abc.nroom

import io.reactivex.functions.Consumer

/**
 * Success handler that discards the emitted value.
 */
internal object EmptyConsumer : Consumer<Any> {
    override fun accept(t: Any) {
        // the monitor response is ignored
    }
}
