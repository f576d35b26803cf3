/*
 * Immutable record of a book category with its total and level options.
 */
package com.dratavia.module.home.bean

data class BookType(val type: String,
                    val name: String,
                    val total: Long,
                    val defaultLevel: String,
                    val levelList: List<String>) {
}
