/*
 * Holds one node's display text, image link and lock flags, plus a string-keyed details map whose
 * values callers must cast.
 */
package com.dratavia.abc.bean

import com.google.gson.internal.LinkedTreeMap

data class Node(
        var nodeType: String,
        var nodeTitle: String,
        var nodeOpenLessonStep: Boolean,
        var nodeTypeName: String,
        var nodeImageURL: String,
        var nodeCidBuyMsg: String,
        var nodeDetails: LinkedTreeMap<String, Any>,
        var nodeCidBuyLock: Boolean
)
