/*
 * Wraps a single MajorConfig under the bizData field.
 */
package com.dratavia.module.home.bean

data class MajorConfigData(
    val bizData: MajorConfig
)
