/*
 * RxJava error consumer that prints each throwable's stack trace.
 */
package com.dratavia.main_course.view

import io.reactivex.functions.Consumer

internal object ErrorLogger : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        error.printStackTrace()
    }
}
