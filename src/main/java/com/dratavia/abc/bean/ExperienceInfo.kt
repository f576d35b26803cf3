/*
 * Pairs an integer level with a URL string in a mutable data class, so equality, hashing and copy
 * come from those two fields.
 */
package com.dratavia.abc.bean

data class ExperienceInfo(var level: Int, var url: String)
