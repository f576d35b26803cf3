/*
 * Callbacks for evaluating a recorded WAV file against expected text, from start to release.
 */
package com.dratavia.abc.speech

interface EvaluationListener {

    fun onError(errorMsg: String?)

    fun onStart()

    fun onStop()

    fun evaluate(wavPath: String, textASR: String, flag: Boolean)

    fun release()
}
