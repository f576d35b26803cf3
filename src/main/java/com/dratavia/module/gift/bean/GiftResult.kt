/*
 * Holds a response code, an optional message and an optional gift list.
 */
package com.dratavia.module.gift.bean

data class GiftResult(
    val code: Int,
    val msg: String?,
    val gift: List<Gift>?
)
