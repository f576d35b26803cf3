/*
 * The accept body is empty, so routed errors are neither logged nor rethrown.
 */
package com.dratavia.abc.nroom

import io.reactivex.functions.Consumer

/**
 * Ignores errors.
 */
object SilentThrowableConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
    }
}
