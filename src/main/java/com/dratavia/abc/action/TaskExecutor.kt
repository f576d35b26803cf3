/*
 * Runs Runnables on a shared pool of five threads, which is created lazily and recreated if the
 * previous pool has been shut down or has terminated. Extra tasks wait in an unbounded deque, so a
 * rejection, which DiscardPolicy turns into a silent drop, can happen only once the pool is
 * shutting down.
 */
package com.dratavia.abc.action

import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * 线程池类, 最多5个线程
 */
class TaskExecutor {
    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { TaskExecutor() }
    }

    private var executor: ThreadPoolExecutor? = null
    private val corePoolSize = 5
    private val maxPoolSize = 5

    private fun ensureExecutor() {
        // Checked once without the lock and again under the class lock, so racing callers create
        // at most one pool.
        if (executor == null || executor!!.isShutdown || executor!!.isTerminated) {
            synchronized(TaskExecutor::class.java) {
                if (executor == null || executor!!.isShutdown || executor!!.isTerminated) {
                    executor = ThreadPoolExecutor(
                        corePoolSize,
                        maxPoolSize,
                        3000L,
                        TimeUnit.MILLISECONDS,
                        LinkedBlockingDeque(),
                        Executors.defaultThreadFactory(),
                        ThreadPoolExecutor.DiscardPolicy()
                    )
                }
            }
        }
    }

    fun execute(task: Runnable) {
        ensureExecutor()
        executor!!.execute(task)
    }
}
