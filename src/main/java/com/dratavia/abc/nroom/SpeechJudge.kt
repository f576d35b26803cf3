package com.dratavia.abc.nroom

import com.dratavia.abc.bean.pojo.Scene

/**
 * Judges a recognized answer of a scene; SpeechJudgeCallback hands it the result once recognition
 * has ended.
 */
interface SpeechJudge {
    val answer: String

    fun onJudge(scene: Scene, sceneId: String, audioUrl: String?, answers: List<*>, hit: Boolean, answer: String)
}
