/*
 * Pairs a word with an integer hit; equality compares both fields.
 */
package com.dratavia.abc.bean

data class AnswerHit(var word: String, var hit: Int)
