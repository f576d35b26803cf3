/*
 * Receives a check's final result, its progress updates and its text messages; the result type is
 * contravariant.
 */
package com.dratavia.abc.set.env.check

interface CheckCallback<in R> {
    fun onResult(result: R)
    fun onProgress(progress: Any, update: Boolean)
    fun onMessage(text: String)
}
