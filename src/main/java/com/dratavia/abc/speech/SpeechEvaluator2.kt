/*
 * Controls an evaluator: preparing it, evaluating a WAV through a listener, stopping, resuming and
 * cancelling.
 */
package com.dratavia.abc.speech

interface SpeechEvaluator2 {

    fun prepare()

    fun startEvaluation(wavPath: String, listener: EvaluationListener)

    fun stop()

    fun resume()

    fun cancel()

    fun getAnswer(): String?

    val answers: MutableList<String>
}
