/*
 * Holds Credentials together with a Long expiredTime; neither field may be null.
 */
package com.dratavia.module.basic.bean

data class Secret(
    val credentials: Credentials,
    val expiredTime: Long
)
