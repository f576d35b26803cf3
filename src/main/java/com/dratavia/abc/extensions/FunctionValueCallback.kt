/*
 * Adapts a Kotlin lambda to WebView's ValueCallback by forwarding each received value.
 */
package com.dratavia.abc.extensions

import android.webkit.ValueCallback

internal class FunctionValueCallback<T>(private val callback: (T) -> Unit) : ValueCallback<T> {
    override fun onReceiveValue(data: T) {
        callback.invoke(data)
    }
}
