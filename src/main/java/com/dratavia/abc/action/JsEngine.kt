/*
 * Runs a V8 JavaScript runtime on its own HandlerThread, so creating it, calling script functions
 * and releasing it all happen on that one thread. The constructor starts the thread and queues
 * message 0, which creates the runtime, installs a console object backed by JSConsoleWrap and runs
 * the script file; every later message is handled after it, in queue order. requestCallback queues
 * message 1 together with a callback, and handleMessage runs the named function and hands the head
 * callback the string result and elapsed time. executeVoid queues message 3 with no callback.
 * release clears the callbacks and queues message 2, which frees the runtime and stops the thread.
 */
package com.dratavia.abc.action

import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.orhanobut.logger.Logger
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Array
import com.eclipsesource.v8.V8Object
import com.dratavia.abc.extensions.writeErrorToLog
import com.dratavia.abc.utils.JSConsoleWrap
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * handleMessage dispatches on msg.what: 0 loads the engine, 1 calls a function that returns a
 * string, 2 releases, 3 calls a function with no result; any other code is ignored but still
 * reported as handled.
 */
class JsEngine(private val scriptPath: String) : android.os.Handler.Callback {

    private var v8: V8? = null
    /**
     * Matched to message-1 requests only by position: the head entry belongs to the oldest
     * unhandled request.
     */
    private val callbacks = ConcurrentLinkedQueue<(result: String?, cost: Long) -> Unit>()
    /**
     * Guards the pairing of callbacks with messages: requestCallback adds and sends under it, and
     * handleMessage runs a call and polls under it.
     */
    private val lock = Object()
    private var thread: HandlerThread? = null
    private var handler: Handler? = null

    init {
        thread = HandlerThread("com.putaoabc.js")
        thread?.start()
        handler = android.os.Handler(thread?.looper, this)
        // Requests can only be sent after the constructor returns, so this load message is always
        // ahead of them in the queue.
        handler?.sendEmptyMessage(0)
    }

    override fun handleMessage(msg: Message?): Boolean {
        when (msg?.what) {
            // 初始化引擎
            0 -> {
                try {
                    v8 = V8.createV8Runtime()
                    val log = V8Object(v8)
                    val jsConsoleWrap = JSConsoleWrap()
                    // Binds JSConsoleWrap's log(String), so console.log in the script reaches
                    // Java.
                    log.registerJavaMethod(
                        jsConsoleWrap,
                        "log",
                        "log",
                        Array<Class<*>>(1) { String::class.java })
                    log.registerJavaMethod(
                        jsConsoleWrap,
                        "error",
                        "error",
                        Array<Class<*>>(1) { String::class.java })
                    v8?.add("console", log)
                    // A failure in any step here is logged and not rethrown, so later requests
                    // still run against whatever state v8 was left in.
                    v8?.executeScript(File(scriptPath).readText())
                } catch (t: Throwable) {
                    t.printStackTrace()
                    ("主课JS加载失败：" + t.localizedMessage).writeErrorToLog("COURSE")
                }
            }

            // 有返回值的方法请求
            1 -> {
                // Holding the lock through the call makes a requestCallback from another thread
                // wait until this request's callback has been taken.
                synchronized(lock) {
                    var result: String? = null
                    val start = System.currentTimeMillis()
                    try {
                        try {
                            // requestCallback stores its params array in obj, so this cast holds
                            // for every message 1 it sends.
                            val params = msg!!.obj as Array<*>
                            val v8params = V8Array(v8)
                            params.forEach { v8params.push(it) }

                            val method = msg.data.getString("method")
                            Logger.i("js请求方法:$method js请求参数：${params.toList()}")
                            try {
                                // Calls a global function by name; if v8 is null the safe call
                                // leaves result null.
                                result = v8?.executeStringFunction(method, v8params)
                            } finally {
                                // A V8Array holds native handles, so it is released even when the
                                // call throws.
                                v8params.release()
                            }

                            Logger.i(
                                "js请求参数：${params.toList()} \n返回结果：$result \n 耗时：${System.currentTimeMillis() - start} \n 是否还能finish:${callbacks.isNotEmpty()}"
                            )
                        } catch (t: Throwable) {
                            t.printStackTrace()
                            ("主课JS 有返回值的方法请求失败：" + t.localizedMessage).writeErrorToLog("COURSE")
                        }
                    } finally {
                        // The request's callback always runs, with a null result on failure; cost
                        // is in milliseconds. Taking it off the queue makes it fire only once.
                        callbacks.poll()?.invoke(result, System.currentTimeMillis() - start)
                    }
                }
            }

            // 释放引擎
            2 -> {
                try {
                    // With false, J2V8 does not report unreleased handles as an error while
                    // releasing.
                    v8?.release(false)
                    // Queued string-returning requests are dropped; release already cleared their
                    // callbacks.
                    // After handler is null, later requests send nothing.
                    handler?.removeMessages(1)
                    handler = null
                    // Quitting the looper drops whatever is still queued and ends the thread.
                    thread?.quit()
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }

            // 无返回值的方法请求
            3 -> {
                try {
                    // executeVoid's vararg params arrive as an array, so the cast holds here as
                    // well.
                    val params = msg!!.obj as Array<*>
                    val v8params = V8Array(v8)
                    params.forEach { v8params.push(it) }

                    val method = msg.data.getString("method")
                    Logger.i("js请求方法:$method js请求参数：${params.toList()}")
                    try {
                        v8?.executeVoidFunction(method, v8params)
                    } finally {
                        v8params.release()
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                    ("主课JS 无返回值的方法请求失败：" + t.localizedMessage).writeErrorToLog("COURSE")
                }
            }
        }
        return true
    }

    /**
     * 有返回值的方法请求
     */
    fun requestCallback(
        method: String,
        params: Array<Any>,
        callback: ((result: String?, cost: Long) -> Unit)?
    ) {
        // Callbacks queue in the order the requests are sent, which is the order they are
        // handled, so each gets its own request's result.
        synchronized(lock) {
            // A null callback becomes a no-op so that every message 1 still has exactly one queue
            // entry to poll.
            callbacks.add(callback ?: { _, _ -> })
            val message = handler?.obtainMessage()
            val data = Bundle()
            data.putString("method", method)
            message?.obj = params
            message?.data = data
            message?.what = 1
            // If handler is null after a release, nothing is sent and this callback stays in the
            // queue.
            handler?.sendMessage(message)
        }
    }

    /**
     * 无返回值的方法请求
     */
    fun executeVoid(method: String, vararg params: Any) {
        val message = handler?.obtainMessage()
        val data = Bundle()
        data.putString("method", method)
        message?.obj = params
        message?.data = data
        message?.what = 3
        // Nothing pairs with message 3, so it needs neither the lock nor a callback.
        handler?.sendMessage(message)
    }

    fun release() {
        // Cleared first, so a call still running or queued does not deliver its result.
        callbacks.clear()
        thread?.interrupt()
        // Message 2 joins the back of the queue, so messages already sent are handled first, and
        // because the callbacks were just cleared their results reach no one.
        handler?.sendEmptyMessage(2)
    }
}
