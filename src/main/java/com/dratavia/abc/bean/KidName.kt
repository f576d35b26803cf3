/*
 * Keeps separate mutable lists of Names for girls and boys, plus code and audioPrefix.
 */
package com.dratavia.abc.bean

data class KidName(
        var girl: MutableList<Names>,
        var boy: MutableList<Names>,
        var code: Int,
        var audioPrefix: String)
