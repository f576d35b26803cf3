package com.dratavia.abc.singleactivity

/**
 * Callbacks through which the players report loading state, preparation, completion and errors.
 */
internal interface PlayerListener {
    fun setLoading(visible: Boolean)
    fun onCompletion()
    fun onError()
    fun onPrepared()
}
