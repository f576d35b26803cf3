/*
 * Wraps a non-null, read-only list of PadExtensionCard entries.
 */
package com.dratavia.module.home.bean

data class PadExtension (val cards : List<PadExtensionCard>)
