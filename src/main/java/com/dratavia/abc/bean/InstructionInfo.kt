/*
 * Pairs a numeric id and a type string with one InstructionInfoDetail record.
 */
package com.dratavia.abc.bean

data class InstructionInfo(
        var id: Long,
        var type: String,
        var detail: InstructionInfoDetail
)
