/*
 * Pairs an action frame with the runner that executes it.
 */
package com.dratavia.abc.bean

import com.dratavia.abc.action.TimelineNodeRunner
import com.dratavia.abc.bean.pojo.Action

data class AE(
    /**
     * 动作帧
     */
    var action: Action,
    /**
     * 执行器
     */
    var actionEngine: TimelineNodeRunner
)
