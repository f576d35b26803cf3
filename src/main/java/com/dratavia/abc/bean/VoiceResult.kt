/*
 * Wraps a recognition result string that init parses once into the transient json helper, which
 * every method reads. If parsing fails, json stays null and the methods give empty arrays or
 * false. Hit lists are decoded with the session Gson.
 */
package com.dratavia.abc.bean

import com.dratavia.core.AppSession
import com.dratavia.abc.utils.JsonHelper

data class VoiceResult(
    var result: String,
    var refText: String,
    var refTextID: Int,
    var otherInfo: Any?,
) {

     fun middleHitIncrease(): Array<AnswerHit>?{
        var v: Array<AnswerHit>? = null
        try {
            val s = json?.getObjectString("speechResultMiddle_Hit")?: "[]"
            v = AppSession.getGson().fromJson(s, Array<AnswerHit>::class.java)
        } catch (e:Throwable){}
        return v
    }

    //需要终结ASR
    fun needEndASR(eos: Float) = json?.getObject("speechResultMiddle_info")?.let {
        val startOver = it.getInt("start-over")
        val endOver = it.getInt("end-over")
        val silDur = it.getFloat("sil-dur")
        // Ends when start-over is set and silence exceeds 10, or when end-over is set and silence
        // exceeds eos; for example, eos 0.8, sil-dur 1.2 and end-over 1 give true.
        if (startOver == 1 && silDur > 10f) {
            true
        } else if (endOver == 1 && silDur > eos) {
            true
        } else false
    } ?: false

    @Transient var json: JsonHelper? = null

    fun receivedText(): Boolean {
        return (this.json?.getString("speechResultMiddle")?.length ?: 0) > 0
    }

    fun answerHit(it: (Array<AnswerHit>, Array<AnswerHit>) -> Unit) {
        // The callback fires only for a non-empty result, and absent hit keys decode as empty
        // arrays.
        if (this.result.isNotEmpty()) {
            val middle = this.json?.getObjectString("speechResultMiddle_Hit") ?: "[]"
            val increase = this.json?.getObjectString("speechResultMiddle_Hit_increased") ?: "[]"
            val hit: Array<AnswerHit> = AppSession.getGson().fromJson(middle, Array<AnswerHit>::class.java)
            val incr: Array<AnswerHit> = AppSession.getGson().fromJson(increase, Array<AnswerHit>::class.java)
            it(hit, incr)
        }
    }

    /**
     * Runs after json's null initializer above, so the parsed helper is kept rather than reset to
     * null.
     */
    init {
        try {
            json = JsonHelper(result)
        } catch (e: Throwable){}
    }

}
