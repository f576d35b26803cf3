/*
 * The accept body is empty, so NotCare values reaching it have no effect.
 */
package com.dratavia.abc.nroom

import com.dratavia.abc.bean.NotCare
import io.reactivex.functions.Consumer

/**
 * Ignores NotCare results.
 */
object NotCareConsumer : Consumer<NotCare> {
    override fun accept(notCare: NotCare) {
    }
}
