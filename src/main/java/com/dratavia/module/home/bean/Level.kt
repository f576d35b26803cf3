/*
 * Holds a default level string and the list of level strings.
 */
package com.dratavia.module.home.bean

data class Level(
        val defaultLevel : String,
        val levelList : List<String>
)
