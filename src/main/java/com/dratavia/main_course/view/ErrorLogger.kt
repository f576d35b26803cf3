package com.dratavia.main_course.view

import io.reactivex.d.d

/**
 * Prints the stack trace of any Throwable it is given. It is used by the video frame-capture
 * subscription.
 */
internal object ErrorLogger : d<Throwable> {
    override fun a(error: Throwable) {
        error.printStackTrace()
    }
}
