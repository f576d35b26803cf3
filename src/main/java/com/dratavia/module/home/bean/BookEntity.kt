/*
 * Immutable record of one book in the home module, holding display data, access flags and progress
 * values; as a data class, equality and copy cover every constructor property.
 */
package com.dratavia.module.home.bean

/**
 * Only star may be null, so every other value must be supplied when constructing.
 */
data class BookEntity(val bookid: String,
                      val level: String,
                      val image: String,
                      val type: String,
                      val landscape: Boolean,
                      val title: String,
                      val isVIP: Boolean,
                      val isUnlock: Boolean,
                      val isOpen: Boolean,
                      val isFinish: Boolean,
                      val isRecord: Boolean,
                      val score: String,
                      val star: Int?,
                      val voiceAuth: Boolean,
                      val pageURL: String,
                      val readFinishCount:Int,
                      val needLogin:Boolean) {
}
