/*
 * A process-wide singleton runs a JavaScript action-builder script inside one V8 runtime that
 * lives on a dedicated HandlerThread. Each public method runs on the caller's thread, stores its
 * callback under the object's monitor and posts a Message whose what code picks a branch of
 * handleMessage. Arguments travel in Message.obj or in a Bundle. Message 0 is queued at
 * construction, so the runtime and script are ready before any later message, and messages run in
 * the order they were posted. Each kind of reply has a single callback slot, which the handler
 * invokes and then clears.
 */
package com.dratavia.abc.action

import android.os.Bundle
import com.dratavia.core.AppSession
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Array
import com.eclipsesource.v8.V8Object
import com.dratavia.abc.bean.pojo.Scene
import com.dratavia.abc.extensions.printIfEnabled
import com.dratavia.abc.extensions.writeErrorToLog
import com.dratavia.abc.utils.JSConsoleWrap
import com.dratavia.module.basic.application.BaseApplication
import com.tencent.bugly.crashreport.CrashReport

/**
 * Implements Handler.Callback so that handleMessage, and with it every V8 call, runs on
 * handlerThread.
 */
class ReplayEngine : Handler.Callback {
    companion object {
        /**
         * The first getInstance call builds the one instance, which starts the thread and queues
         * runtime creation.
         */
        private val instanceLazy by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ReplayEngine() }
        fun getInstance() = instanceLazy
    }

    /**
     * Stays null until message 0 has run; while it is null, the ?. calls below skip the script
     * call.
     */
    private var v8Runtime: V8? = null
    /**
     * Set by addAction and answered by message 4; a second registration before the reply replaces
     * the first, so only the latest caller hears back.
     */
    private var queryCallback:((resultStr:String?, consumeTime:Long)->Unit)? = null
    /**
     * Set by queryScene and answered by message 3.
     */
    private var sceneCallback:((resultStr:String?, consumeTime:Long)->Unit)? = null
    /**
     * Set by commit and addBatch, and answered by message 1 (only when the method is commit) or by
     * message 5.
     */
    private var commitCallback:((resultStr:String?, consumeTime:Long)->Unit)? = null
    /**
     * Incremented by addAction and addBatch, and reset to zero by setScene.
     */
    private var actionCount = 0
    /**
     * Baseline in milliseconds for the action times sent to the script, set by markStartTime and
     * setScene.
     */
    private var startTime = 0L

    private val handlerThread = HandlerThread("com.putaoabc.replay").apply { start() }
    /**
     * The empty message 0 is queued here, so it always comes before anything a public method posts
     * later.
     */
    private var handler:Handler? = Handler(handlerThread.looper, this).apply { sendEmptyMessage(0) }
    private var tag = ""

    // what: 0 创建 V8 并加载脚本, 1 调用无返回值方法, 2 释放, 3 调用返回字符串的方法, 4 调用返回整数的方法, 5 批量添加后提交
    override fun handleMessage(msg: Message?): Boolean {
        // addDetail locks the same monitor, so it waits while a message is being handled.
        synchronized(this){
            when (msg?.what) {
                0 -> {
                    v8Runtime = V8.createV8Runtime()
                    // Exposes a console object whose log and error forward one String each to
                    // JSConsoleWrap, so the script's console output reaches Java.
                    val console = V8Object(v8Runtime)
                    val consoleWrap = JSConsoleWrap()
                    console.registerJavaMethod(consoleWrap, "log", "log", arrayOf(String::class.java))
                    console.registerJavaMethod(consoleWrap, "error", "error", arrayOf(String::class.java))
                    v8Runtime?.add("console", console)

                    val am = BaseApplication.context.getAssets()
                    val jsString = am.open("ReplayActionBuilder.js").use { `is` ->
                        val buffer = kotlin.ByteArray(`is`.available())
                        `is`.read(buffer)
                        String(buffer, Charsets.UTF_8)
                    }
                    //加入js代码
                    v8Runtime?.executeScript(jsString)
                }
                1 -> {
                    val currentTime = System.currentTimeMillis()
                    // Message.obj holds positional arguments that are pushed in order; a null obj,
                    // as cleanScene sends, calls the function with no arguments.
                    val objArgs = msg.obj as? Array<Any>
                    var method = msg.data.getString("method")
                    val v8Args = V8Array(v8Runtime)
                    if (objArgs != null) {
                        objArgs.forEach { v8Args.push(it) }
                    }
                    try {
                        v8Runtime?.executeVoidFunction(method, v8Args)
                    } catch (error: Throwable) {
                        // After a failure, the current scene is read so it can be logged, and then
                        // cleared so the next scene starts empty.
                        error.printStackTrace()
                        val s = v8Runtime?.executeStringFunction("getScene", V8Array(v8Runtime))
                        v8Runtime?.executeVoidFunction("cleanScene", V8Array(v8Runtime))
                        CrashReport.postCatchedException(error)
                        printIfEnabled(AppSession.isDebug(), "replay commit 崩溃啦 ${error.message}")
                        "ReplayJSEngine Error js请求方法：$method js请求参数：${objArgs?.contentToString()} \n 当前scene内容：$s 崩溃内容：${error.message}".writeErrorToLog("REPLAYER")
                    } finally {
                        printIfEnabled(AppSession.isDebug(), "replay commitfinishisNone:${commitCallback == null}")
                        v8Args.release()
                        // For the commit method, runs on success and failure alike, passing null as the result. Clearing
                        // the callback means it fires at most once.
                        if (method == "commit") {
                            commitCallback?.invoke(null, System.currentTimeMillis() - currentTime)
                            commitCallback = null
                        }
                    }
                }
                2 -> {
                    // Releases the runtime without reporting unreleased handles, then drops queued
                    // void calls; posts made afterwards go nowhere because handler becomes null.
                    v8Runtime?.run { release(false) }
                    handler?.removeMessages(1)
                    handler = null
                }
                3 -> {
                    val currentTime = System.currentTimeMillis()
                    val objArgs = msg.obj as? Array<Any>
                    val v8Args = V8Array(v8Runtime)
                    if (objArgs != null) {
                        objArgs.forEach { v8Args.push(it) }
                    }
                    val method = msg.data.getString("method")
                    val result = v8Runtime?.executeStringFunction(method, v8Args)
                    v8Args.release()
                    // Only one scene callback is held; it is cleared after each reply.
                    sceneCallback?.invoke(result, System.currentTimeMillis() - currentTime)
                    sceneCallback = null
                }
                // Runs a script function that returns an integer, such as add for addAction; a
                // thrown error is reported and gives a null result.
                4->{
                    val currentTime = System.currentTimeMillis()
                    val objArgs = msg.obj as? Array<Any>
                    val v8Args = V8Array(v8Runtime)
                    if (objArgs != null) {
                        objArgs.forEach { v8Args.push(it) }
                    }
                    val method = msg.data.getString("method")
                    val result = try {
                        v8Runtime?.executeIntegerFunction(method, v8Args)
                    } catch (error: Throwable) {
                        error.printStackTrace()
                        CrashReport.postCatchedException(error)
                        null
                    } finally {
                        v8Args.release()
                    }
                    // If the runtime is null or the call fails, the callback receives the text "null".
                    queryCallback?.invoke(result.toString(), System.currentTimeMillis() - currentTime)
                    queryCallback = null
                }
                // Adds every key and item pair through add(tag, key, time, item), then calls
                // commit(actionPath, tag, type). Only the last add gets the real time: keys [a, b,
                // c] with time 2.5 send 0.0, 0.0 and 2.5.
                5 -> {
                    val currentTime = System.currentTimeMillis()
                    val keys = msg.data.getStringArray("key_data")
                    val commit = msg.data.getStringArray("commit")
                    val items = msg.data.getStringArray("data")
                    val time = msg.data.getDouble("time")
                    val tag = msg.data.getString("tag")
                    var pos = 0
                    try {
                        keys?.forEachIndexed { index, s ->
                            val isLastOne = index == keys.size - 1
                            val args = V8Array(v8Runtime)
                            args.push(tag)
                            args.push(s)
                            args.push(if (isLastOne) time else 0.0)
                            // Items are read by the key's index, so addData must be at least as
                            // long as addKey.
                            args.push(items!![index])
                            val result = v8Runtime?.executeIntegerFunction("add", args)
                            args.release()
                            // A null result counts as 0; after the loop, pos holds the value
                            // returned by the last add that completed.
                            pos = result ?: 0
                        }
                        val commitArgs = V8Array(v8Runtime)
                        commit?.forEach { commitArgs.push(it) }
                        v8Runtime?.executeVoidFunction("commit", commitArgs)
                        commitArgs.release()
                    } catch (error: Throwable) {
                        error.printStackTrace()
                        val s = v8Runtime?.executeStringFunction("getScene", V8Array(v8Runtime))
                        v8Runtime?.executeVoidFunction("cleanScene", V8Array(v8Runtime))
                        CrashReport.postCatchedException(error)
                        printIfEnabled(AppSession.isDebug(), "replay commit 崩溃啦 ${error.message}")
                        "ReplayJSEngine Error js请求方法：add \n 当前scene内容：$s 崩溃内容：${error.message}".writeErrorToLog("REPLAYER")
                    } finally {
                        printIfEnabled(AppSession.isDebug(), "replay commitfinishisNone:${commitCallback == null}")
                        // Runs even when the batch fails, passing the last pos reached (0 if no
                        // add returned), as a string.
                        commitCallback?.invoke(pos.toString(), System.currentTimeMillis() - currentTime)
                        commitCallback = null
                    }
                }
                else -> {}
            }
        }
        // Returning true marks every message, including unknown codes, as handled.
        return true
    }

    /**
     * Sets the zero point for the times computed in addDetail and addBatch.
     */
    fun markStartTime() {
        startTime = System.currentTimeMillis()
    }

    /**
     * Posts message 4, which calls add(jsonPath, actionType, seconds, detail) and sends its
     * integer result to callback as text.
     */
    fun addAction(jsonPath: String, actionType: String, detail: String, offset:Double, callback: ((resultStr: String?, consumeTime: Long) -> Unit)?) {
        synchronized(this){
            queryCallback = callback
            handler?.obtainMessage()?.also {
                it.what = 4
                val data = Bundle()
                data.putString("method", "add")
                it.data = data
                // Seconds since startTime plus offset, with negatives clamped to zero: 1500 ms
                // elapsed with an offset of -2.0 gives -0.5, which becomes 0.0.
                val diff = 1F*(System.currentTimeMillis() - startTime) / 1000
                var startTime = diff + offset
                if (startTime < 0){
                    startTime = 0.0
                }
                it.obj = arrayOf(jsonPath, actionType, startTime, detail)
                handler?.sendMessage(it)
            }
            actionCount += 1
        }
    }

    /**
     * Posts a commit(jsonPath, key, type) call; callback then receives null as the result and the
     * elapsed milliseconds, whether the call succeeded or not.
     */
    fun commit(jsonPath: String, key: String, type: String, callback: ((String?, Long) -> Unit)?) {
        // The slot is written under the monitor that handleMessage holds, so a message being
        // handled never sees a half-made change.
        synchronized(this) { commitCallback = callback }
        handler?.obtainMessage()?.also {
            it.what = 1
            val data = Bundle()
            data.putString("method", "commit")
            it.data = data
            it.obj = arrayOf(jsonPath, key, type)
            handler?.sendMessage(it)
        }
    }

    /**
     * Resets the time baseline and count, and queues cleanScene ahead of setScene, so the script
     * receives the Gson JSON of the scene on an emptied scene.
     */
    fun setScene(scene: Scene) {
        startTime = System.currentTimeMillis()
        actionCount = 0
        cleanScene()
        handler?.obtainMessage()?.also {
            it.what = 1
            val data = Bundle()
            data.putString("method", "setScene")
            it.data = data
            it.obj = arrayOf(AppSession.getGson().toJson(scene))
            handler?.sendMessage(it)
        }
    }

    fun cleanScene() {
        handler?.obtainMessage()?.also {
            it.what = 1
            val data = Bundle()
            data.putString("method", "cleanScene")
            it.data = data
            handler?.sendMessage(it)
        }
    }

    /**
     * Posts a getScene call with no arguments; finish receives the returned string, or null while
     * the runtime is missing.
     */
    fun queryScene(finish:(resultStr:String?, consumeTime:Long)->Unit) {
        synchronized(this) { sceneCallback = finish }
        handler?.obtainMessage()?.also {
            it.what = 3
            val data = Bundle()
            data.putString("method", "getScene")
            it.data = data
            handler?.sendMessage(it)
        }
    }

    /**
     * 批量添加
     * @param addKey 每条数据的 key
     * @param addData 与 addKey 一一对应的数据
     */
    fun addBatch(tag: String, addKey: List<String>, addData: List<String>,offset: Double, actionPath: String, type: String, finish:(resultStr:String?, consumeTime:Long)->Unit) {
        // The batch time is computed when the message is posted, with the same clamped formula as
        // addAction, and the whole batch is answered once through the commit slot.
        synchronized(this) { commitCallback = finish }
        handler?.obtainMessage()?.also {
            it.what = 5
            val diff = 1F*(System.currentTimeMillis() - startTime) / 1000
            var startTime = diff + offset
            if (startTime < 0){
                startTime = 0.0
            }
            val data = Bundle()
            data.putStringArray("data", addData.toTypedArray())
            data.putStringArray("key_data", addKey.toTypedArray())
            data.putString("tag", tag)
            data.putDouble("time", startTime)
            // These become the three positional arguments of the commit call that follows the
            // adds.
            data.putStringArray("commit", arrayOf(actionPath, tag, type))
            it.data = data
            handler?.sendMessage(it)
        }
        actionCount += 1
    }
}
