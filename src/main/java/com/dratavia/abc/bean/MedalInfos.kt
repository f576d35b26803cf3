/*
 * Wraps a list of MedalInfo entries together with an integer integrals value.
 */
package com.dratavia.abc.bean

data class MedalInfos(
    var medalInfos: List<MedalInfo>,
    var integrals: Int
)
