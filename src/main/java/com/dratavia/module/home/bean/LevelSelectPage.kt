/*
 * Wraps a list of MajorLevelConfig entries in one immutable value.
 */
package com.dratavia.module.home.bean

data class LevelSelectPage(val levelConfigs: List<MajorLevelConfig>)
