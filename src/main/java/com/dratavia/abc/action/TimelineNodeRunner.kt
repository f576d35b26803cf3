/*
 * Starts every action of one node and reports the node finished once all of its actions are. The
 * constructor resets each action, gives it a JSON path locating it in the course file, wraps it in
 * an AE tied to this runner and hands it to onAction with the link's delay. Each AE reports back
 * through finishAction, which marks its action and calls nodeFinish with the node's actionsID when
 * none are left unfinished.
 */
package com.dratavia.abc.action

import com.dratavia.core.AppSession
import com.dratavia.abc.bean.AE
import com.dratavia.abc.bean.pojo.Action
import com.dratavia.abc.bean.pojo.Node
import com.dratavia.abc.extensions.printIfEnabled

class TimelineNodeRunner(
    private val node: Node?,
    index: Int,
    jsonPath: String,
    delay: String,
    private val onAction: (AE, delay: Long) -> Unit,
    private val nodeFinish: (actionID: String) -> Unit
) {

    init {
        // 实例化ActionEngine并开始执行
        node?.actions?.forEachIndexed { actionIndex, action ->
            action.isFinished = false
            // Example: jsonPath "c", index 12 and the second action give
            // "c.timeline.nodes[12].actions[1]".
            action.jsonPath = "$jsonPath.timeline.nodes[$index].actions[$actionIndex]"
            val ae = AE(action, this)
            // Only the whole part of the delay is kept: "1500.7" gives 1500 and "300" gives 300; a
            // delay that is not numeric throws NumberFormatException.
            val d =
                if (delay.contains(".")) delay.split(".")[0].toLong()
                else delay.toLong()
            onAction(ae, d)
        }
    }

    fun finishAction(action: Action) {
        // Locks on the class, so finishes from every runner are handled one at a time and
        // nodeFinish runs while the lock is held.
        synchronized(TimelineNodeRunner::class.java) {
            printIfEnabled(
                AppSession.isDebug(),
                "NewCourseEngine ${action.objectID}   ${action.actionType} === finish"
            )
            action.isFinished = true
            val actions = node?.actions
            if (node != null && actions != null && actions.all { it.isFinished }) {
                nodeFinish.invoke(node.actionsID)
            }
        }
    }
}
