/*
 * Wraps a page's list of per-level image configurations.
 */
package com.dratavia.module.basic.bean

data class PadPagePage(val levelConfigs: List<PadPageConfig>)
