/*
 * Immutable holder of two URLs, a VIP flag and a landscape flag.
 */
package com.dratavia.module.home.bean

data class CardUrl(val picbookVipUrl: String,
                   val isPicbookVip: Boolean,
                   val learnWordUrl: String,
                   val landscape: Boolean) {
}
