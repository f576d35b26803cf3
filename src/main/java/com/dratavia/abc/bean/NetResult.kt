package com.dratavia.abc.bean

/**
 * Payload data is nullable, so callers must handle it being absent; count and drataviaData are
 * untyped.
 */
data class NetResult<T>(
    var code: Int,
    var msg: String,
    var count: Any,
    var data: T?,
    var drataviaData: Any
)
