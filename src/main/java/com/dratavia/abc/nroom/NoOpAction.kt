/*
 * Shared no-argument function object that does nothing when invoked.
 */
package com.dratavia.abc.nroom

object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
