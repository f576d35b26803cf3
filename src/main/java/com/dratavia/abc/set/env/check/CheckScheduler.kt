/*
 * Runs at most one check task per CheckType through a singleton. start creates, registers and
 * submits a task, or attaches the caller to one already registered. The task's CompletionMonitor
 * removes its entry when run ends. Every method that touches tasks locks the scheduler.
 */
package com.dratavia.abc.set.env.check

import com.dratavia.abc.set.env.check.CheckFactory.CheckType

class CheckScheduler private constructor() {

    companion object {
        fun getInstance(): CheckScheduler = SingletonHolder.get()
    }

    private object SingletonHolder {
        private val instance: CheckScheduler = CheckScheduler()
        fun get(): CheckScheduler = instance
    }

    private val taskExecutor: TaskExecutor = TaskExecutor()

    /**
     * Keyed by the enum name, so there is one entry per check type.
     */
    private val tasks = hashMapOf<String, CheckTask<*>>()

    @Synchronized fun start(task: CheckType, callback: CheckCallback<*>?) {
        val key = task.name
        var checkTask = tasks[key]
        // A new task is built only when no task of this type is registered.
        if (checkTask == null) {
            checkTask = CheckFactory.create(task)
            checkTask.setMonitor(object : CompletionMonitor {
                override fun onComplete() {
                    // This runs on the executor thread, so it takes the same lock as start and
                    // cancel.
                    synchronized(this@CheckScheduler) { tasks.remove(key) }
                }
            })
            tasks.put(key, checkTask)
            checkTask.attach(callback)
            taskExecutor.execute(checkTask)
        }
        // For a type that is already registered, the new callback goes to the existing task and no
        // second task is started.
        checkTask.attach(callback)
    }

    @Synchronized fun cancel(task: CheckType) {
        tasks[task.name]?.let { taskExecutor.cancel(it) }
    }

    @Synchronized fun cancelAll() {
        // Passing null makes TaskExecutor cancel every tracked task.
        taskExecutor.cancel(null)
    }

}
