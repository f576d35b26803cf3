/*
 * Wraps a lazily created thread pool and records the Future of each submitted CancellableTask, so
 * tasks can be cancelled one at a time or all together. Every public method holds the instance
 * lock, which also guards creation of the pool.
 */
package com.dratavia.abc.set.env.check

import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class TaskExecutor {

    companion object {
        /**
         * Silently drops a rejected task. The Future that submit returns for that task never runs.
         */
        private object DiscardPolicy : RejectedExecutionHandler {
            override fun rejectedExecution(r: Runnable?, executor: ThreadPoolExecutor?) {
            }
        }
    }

    private var executor: ThreadPoolExecutor? = null

    private val cpuCount = Runtime.getRuntime().availableProcessors()
    /**
     * For example, 4 CPUs give 5 core threads and at most 9 threads. Threads beyond the core count
     * start only once the queue of 8 is full.
     */
    private val corePoolSize = cpuCount + 1
    private val maximumPoolSize = 2 * cpuCount + 1
    private val keepAliveSeconds = 3L
    private val queueCapacity = 8
    /**
     * Maps each submitted task to the Future returned by submit.
     */
    private val runningTasks = hashMapOf<CancellableTask, Future<*>>()

    private fun getOrCreateExecutor(): ThreadPoolExecutor {
        var localExecutor = executor
        if (localExecutor == null) {
            localExecutor = ThreadPoolExecutor(
                    corePoolSize,
                    maximumPoolSize,
                    keepAliveSeconds,
                    TimeUnit.SECONDS,
                    LinkedBlockingQueue(queueCapacity),
                    Executors.defaultThreadFactory(),
                    DiscardPolicy)
            // Core threads also stop after 3 idle seconds, so an idle pool keeps no threads.
            localExecutor.allowCoreThreadTimeOut(true)
            executor = localExecutor
        }
        return localExecutor
    }

    fun execute(task: CancellableTask) {
        synchronized(this) {
            // Submitting the same task again interrupts its earlier run first.
            runningTasks.remove(task)?.cancel(true)
            val future = getOrCreateExecutor().submit(task)
            runningTasks.put(task, future)
        }
    }

    fun cancel(task: CancellableTask?) {
        synchronized(this) {
            if (task == null) {
                // cancel all of tasks
                val executor = getOrCreateExecutor()
                // Clearing the queue drops work that has not started yet.
                executor.queue.clear()
                val iterator = runningTasks.iterator()
                while (iterator.hasNext()) {
                    val toCancel = iterator.next()
                    // The task's own cancel stops its polling loop, and cancel(true) also
                    // interrupts the running thread.
                    toCancel.key.cancel()
                    toCancel.value.cancel(true)
                    iterator.remove()
                }
            } else {
                task.cancel()
                runningTasks.remove(task)?.cancel(true)
                val executor = getOrCreateExecutor()
                executor.queue.remove(task)
            }
        }
    }

}
