package com.dratavia.abc.nroom

import com.orhanobut.logger.Logger
import io.reactivex.functions.Consumer

/**
 * Logs the reply to a sent interaction message.
 */
object InteractionReplyLogger : Consumer<Any> {
    override fun accept(it: Any) {
        // The reply is logged in its toString form, whatever its type.
        Logger.d("发送交互信息返回： $it")
    }
}
