/*
 * Runs when speech recognition ends. After a debug-only log line, it passes the scene, its id, the
 * audio URL, the answer list, the hit flag and the judge's own answer to the judge.
 */
package com.dratavia.abc.nroom

import com.dratavia.core.AppSession
import com.dratavia.abc.bean.pojo.Scene
import com.dratavia.abc.extensions.printIfEnabled
import com.dratavia.abc.utils.JsonHelper
import kotlin.jvm.internal.Ref

/**
 * Hands the recognized speech result to the judge once recognition has ended.
 */
class SpeechJudgeCallback(
    private val sceneId: String,
    private val answerList: Ref.ObjectRef<List<*>>,
    private val hit: Boolean,
    private val judge: SpeechJudge,
    private val flagE: Boolean,
    private val jsonHelper: JsonHelper,
    private val text: String,
    private val scene: Scene,
    private val flagI: Boolean,
    private val answerText: String,
    private val elapsedMs: Long
) : (String?, Long) -> Unit {

    override fun invoke(audioUrl: String?, durationMs: Long) {
        printIfEnabled(AppSession.isDebug(), "结束语音识别开始执行判卷")

        // answerList is read through its Ref at call time, so a list swapped in after construction
        // is the one judged.
        judge.onJudge(
            scene,
            sceneId,
            audioUrl,
            answerList.element,
            hit,
            judge.answer
        )
    }
}
