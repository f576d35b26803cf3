package com.dratavia.abc.nroom

import com.dratavia.abc.extensions.print
import io.reactivex.functions.Consumer

/**
 * Prints the error and logs its message under the CourseEncourage tag.
 */
object CourseEncourageErrorConsumer : Consumer<Throwable> {
    /**
     * Both outputs happen for every error; nothing is rethrown.
     */
    override fun accept(throwable: Throwable) {
        throwable.printStackTrace()
        throwable.localizedMessage.toString().print("CourseEncourage")
    }
}
