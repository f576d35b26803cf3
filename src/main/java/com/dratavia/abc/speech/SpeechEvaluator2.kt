package com.dratavia.abc.speech

interface SpeechEvaluator2 {

    fun prepare()

    fun startEvaluation(wavPath: String, listener: EvaluationListener)

    fun pause()

    fun resume()

    fun cancel()

    fun getAnswer(): String?

    fun getAnswers(): List<String>
}
