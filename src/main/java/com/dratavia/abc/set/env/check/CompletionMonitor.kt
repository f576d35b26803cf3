package com.dratavia.abc.set.env.check

interface CompletionMonitor {
    /**
     * Called on the worker thread after doCheck returns.
     */
    fun onComplete()
}
