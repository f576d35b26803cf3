/*
 * Base for check tasks. run resets the running flag, runs doCheck, notifies the monitor and drops
 * the monitor and callback. Subclasses poll running to stop early and cast the callback to their
 * own type in attach.
 */
package com.dratavia.abc.set.env.check

abstract class CheckTask<T : CheckCallback<*>> : CancellableTask {

    /**
     * Volatile because cancel is called on a different thread from run.
     */
    @Volatile
    protected var running: Boolean = true

    protected var callback: T? = null

    private var monitor: CompletionMonitor? = null

    abstract fun doCheck()

    abstract fun attach(callback: CheckCallback<*>?)

    override fun cancel() {
        running = false
    }

    override fun run() {
        // This resets the flag, so a cancel made before run starts does not carry over.
        running = true

        doCheck()

        // The monitor is notified before clear() nulls it, which lets the scheduler drop its
        // entry.
        monitor?.onComplete()

        clear()
    }

    fun setMonitor(monitor: CompletionMonitor) {
        this.monitor = monitor
    }

    fun clear() {
        monitor = null
        callback = null
    }

}
