/*
 * Pairs a now value with an expire value, both held as Long.
 */
package com.dratavia.module.home.bean

data class CountDown(val now: Long,
                     val expire: Long) {
}
