/*
 * RxJava consumer that accepts a LoginVerify value and ignores it.
 */
package com.dratavia.abc.nroom

import com.dratavia.abc.bean.LoginVerify
import io.reactivex.functions.Consumer

object LoginVerifyConsumer : Consumer<LoginVerify> {
    override fun accept(t: LoginVerify) {
    }
}
