/*
 * Holds one untyped, nullable speechInfo value, which readers must cast themselves.
 */
package com.dratavia.abc.bean

data class DrataviaASRParams(
    var speechInfo : Any?
)
