/*
 * Carries one result as a data class: a scene, an action type and ID, knowledge entries and the
 * answer text.
 */
package com.dratavia.abc.bean

import com.dratavia.abc.bean.pojo.Knowledge
import com.dratavia.abc.bean.pojo.Scene

data class YuyinBack (
        var scene: Scene,
        var actionType: String,
        var actionID: String,
        var knowledge: List<Knowledge>,
        var backAnswer: String//答案
)
