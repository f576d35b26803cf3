/*
 * Wraps a non-null list of Level values in one mutable field.
 */
package com.dratavia.abc.bean

data class PathLevel(
        var levels: List<Level>
)
