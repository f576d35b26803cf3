package com.dratavia.abc.bean.pojo

/**
 * Pairs a source object id with the target object id it matches.
 */
class MatchRules(
    var src: String,
    var dst: String
)
