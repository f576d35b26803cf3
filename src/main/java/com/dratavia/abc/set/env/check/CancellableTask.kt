/*
 * A Runnable that can also be told to stop through cancel.
 */
package com.dratavia.abc.set.env.check

interface CancellableTask : Runnable {
    fun cancel()
}
