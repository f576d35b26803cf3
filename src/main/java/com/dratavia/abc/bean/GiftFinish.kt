/*
 * Wraps a single integer code, with data-class equality comparing only that code.
 */
package com.dratavia.abc.bean

data class GiftFinish(var code: Int)
