/*
 * RxJava error consumer that drops every throwable it receives.
 */
package com.dratavia.abc.nhome

import io.reactivex.functions.Consumer

object ErrorIgnorer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {

    }
}
