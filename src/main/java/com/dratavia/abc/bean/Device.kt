/*
 * Immutable device record whose name, uuid and login times stay plain strings.
 */
package com.dratavia.abc.bean

data class Device(
    val deviceName: String,
    val firstLoginTime: String,
    val lastLoginTime: String,
    val uuid: String
)
