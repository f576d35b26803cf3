/*
 * Immutable data class grouping a level with its page, info and description lines.
 */
package com.dratavia.module.home.bean

data class LevelSelect(val level: Int, val courseLevelSelectPage: LevelSelectPage, val levelInfo: LevelSelectInfo,
                       val levelDescription: List<String>, val selected: Int)
