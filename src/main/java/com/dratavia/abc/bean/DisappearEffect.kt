/*
 * Pairs a mutable effect type string with a mutable Long duration.
 */
package com.dratavia.abc.bean

data class DisappearEffect(var type: String, var duration: Long)
