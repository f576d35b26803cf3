/*
 * Records a failed course situation upload at info level using the throwable's string form,
 * without a stack trace.
 */
package com.dratavia.abc.nroom

import com.orhanobut.logger.Logger
import io.reactivex.functions.Consumer

/**
 * Logs course situation upload failures.
 */
object CourseSituationErrorLogger : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        Logger.i("send course situation error " + throwable)
    }
}
