/*
 * Mutable data holder for encouragement counts, integrals, star values, and list and medal URLs;
 * the medal id, name and both URLs may be null.
 */
package com.dratavia.abc.bean

data class EncourageInfo(
    var encourageNum: Int,
    var integrals: Int,
    var abilityMedalId:Int?,
    var starNum: Int,
    var aimStarNum: Int,
    var name: String?,
    var encourageListUrl: String?,
    var encourageMedalUrl: String?,
    var listLandscape: Boolean,
    var medalLandscape: Boolean,
)
