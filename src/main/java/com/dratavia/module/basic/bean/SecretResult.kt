/*
 * Pairs a Secret with a Long startDateTime; both fields are required and non-null.
 */
package com.dratavia.module.basic.bean

data class SecretResult(
    val startDateTime: Long,
    val data: Secret
)
