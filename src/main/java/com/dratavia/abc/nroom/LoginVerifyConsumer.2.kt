package com.dratavia.abc.nroom

import com.dratavia.abc.bean.LoginVerify
import io.reactivex.functions.Consumer

/**
 * Accepts login verification results and discards them without side effects.
 */
object LoginVerifyConsumer : Consumer<LoginVerify> {
    override fun accept(it: LoginVerify) {
    }
}
