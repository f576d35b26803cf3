package com.dratavia.abc.nroom

import com.dratavia.abc.extensions.printDebug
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
        printDebug(throwable.localizedMessage.toString(), "CourseEncourage")
    }
}
