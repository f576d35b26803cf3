package com.dratavia.abc.nroom

import com.dratavia.core.AppSession
import com.dratavia.abc.bean.AnswerHit

/**
 * Parses an AnswerHit from its JSON payload.
 */
object AnswerHitParser : (String) -> AnswerHit {
    override fun invoke(payload: String): AnswerHit {
        // Malformed JSON makes Gson throw; the caller must handle that.
        return AppSession.getGson().fromJson(payload, AnswerHit::class.java)
    }
}
