/*
 * Describes one level by number, picture URL, lock flag and message, none of them nullable.
 */
package com.dratavia.abc.bean

data class Level(var level:Int,var levelPicURL:String,var levelLock:Boolean,var levelMsg:String)
