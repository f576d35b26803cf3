/*
 * Holds a result code, a nullable gift list and a finish flag.
 */
package com.dratavia.abc.bean

data class GiftList(var code: Int,
                    var gift: List<Gift>?,
                    var isFinish:Boolean)
