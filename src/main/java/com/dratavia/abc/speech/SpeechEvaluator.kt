/*
 * Holds a name-keyed set of evaluation listeners and passes each step (start, stop, evaluate,
 * error, release) to every one of them while holding a lock on this object. Subclasses register
 * engines with addEngine and drive them through the protected fan-out methods; this class also
 * stores the progress and score callbacks.
 */
package com.dratavia.abc.speech

import com.dratavia.abc.audio.SpeechCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("PropertyName")
abstract class SpeechEvaluator : SpeechEvaluator2 {


    /**
     * Keyed by engine name, so adding a second engine under an existing name replaces the first.
     */
    private val ases = hashMapOf<String, EvaluationListener>()
    var onProgress: ((progress: Int) -> Unit)? = null
    val progress = 0
    var onScore: ((total: Long, spent: Long, timeout: Long) -> Unit)? = null
        set(value) {
            field = value
            // Any assignment, including the null that releaseAll sets, restarts startTime at the
            // current time.
            startTime = System.currentTimeMillis()
        }
    var startTime: Long = System.currentTimeMillis()
    var listener: SpeechCallback? = null


    open var timeout = 1000

    protected fun addEngine(name: String, ase: EvaluationListener) {
        ases[name] = ase
    }

    protected fun getEngineNames(): List<String> {
        return ases.keys.toList()
    }


    /**
     * Text has been recognised, so the "no voice heard" timeout is stopped.
     */
    open fun resetTimeout() = cancel()

    protected fun notifyProgress(i: Int) {
        onProgress?.invoke(i)
    }


    protected fun startEvaluate(s: String?, coroutineScope: CoroutineScope) {
        synchronized(this) {
            ases.values.forEach {
                // Each engine gets its own coroutine in the caller's scope, so this returns before
                // any onError call has run.
                coroutineScope.launch { it.onError(s) }
            }
        }
    }

    protected fun pauseAll() {
        synchronized(this) {
            ases.values.forEach {
                it.onStop()
            }
        }
    }

    protected fun scoreAll(
            wavPath: String,
            textASR: String,
            isMix: Boolean
    ) {
        synchronized(this) {
            ases.values.forEach {
                it.evaluate(wavPath, textASR, isMix)
            }
        }
    }

    protected fun startAll() {
        synchronized(this) {
            ases.values.forEach {
                it.onStart()
            }
        }
    }

    protected fun releaseAll() {
        synchronized(this) {
            ases.values.forEach {
                it.release()
            }
            // Cleared after every release, so later fan-out calls reach no engine until addEngine
            // runs again.
            ases.clear()
        }
        // The callbacks are dropped outside the lock, and clearing onScore also resets startTime
        // through its setter.
        onProgress = null
        onScore = null
    }

}
