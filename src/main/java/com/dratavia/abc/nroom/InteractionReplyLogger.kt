package com.dratavia.abc.nroom

import com.b.a.f
import io.reactivex.functions.Consumer

/**
 * Logs the reply to a sent interaction message.
 */
object InteractionReplyLogger : Consumer<Any> {
    override fun accept(it: Any) {
        // The reply is logged in its toString form, whatever its type.
        f.a("发送交互信息返回： $it")
    }
}
