/*
 * Holds one lesson count in a mutable, single-field data class.
 */
package com.dratavia.abc.bean

data class Data(var lessonNum: Int)
