package com.dratavia.abc.extensions

import android.webkit.ValueCallback

/**
 * Adapts a Kotlin lambda to WebView's ValueCallback. Each value, including null, is passed through
 * unchanged.
 */
internal class FunctionValueCallback(private val callback: (Any?) -> Unit) : ValueCallback<Any> {
    override fun onReceiveValue(data: Any?) {
        callback.invoke(data)
    }
}
