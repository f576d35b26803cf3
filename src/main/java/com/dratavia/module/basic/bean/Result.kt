/*
 * Wraps a response: an integer code, an optional message, and a nullable payload of type T.
 */
package com.dratavia.module.basic.bean

data class Result<T>(
    val code: Int,
    val msg: String?,
    val data: T?
)
