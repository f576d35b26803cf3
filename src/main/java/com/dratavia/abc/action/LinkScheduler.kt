/*
 * Runs a timeline's nodes as a dependency graph: each link joins a source action ID to a target
 * node, and links whose source is "0" are the entry points. The constructor starts those entry
 * links, and each link runs its target node through a TimelineNodeRunner on TaskExecutor, passing
 * the link's delay and doAction. When a node finishes, once every link pointing at it has been
 * marked finished, the links leaving it are started the same way. A node with no outgoing links
 * calls linkFinish only once every link in the timeline is finished. index offsets node positions
 * in the JSON paths that the actions are given.
 */
package com.dratavia.abc.action

import com.dratavia.abc.bean.AE
import com.dratavia.abc.bean.pojo.Link
import com.dratavia.abc.bean.pojo.Node
import com.dratavia.abc.bean.pojo.Timeline

class LinkScheduler(
    timeline: Timeline,
    val jsonPath: String,
    private val index: Int,
    private val doAction: (AE, Long) -> Unit,
    private val linkFinish: () -> Unit
) {

    /**
     * links may be null, and then the constructor starts nothing and linkFinish never runs.
     */
    private val links = timeline.links
    private val nodes = timeline.nodes

    init {
        if (links != null) {
            // 找出所有link中的source为0的link
            val sourceLinks = links.filter { it.source == "0" }
            // 根据link.target which is actionID 找到对应node
            val targetNodes = nodes.filter { it.actionsID in sourceLinks.asSequence().map { it.target } }
            // 执行这些targetNodes
            runLinks(sourceLinks, targetNodes)
        }
    }

    /**
     * Each link is submitted to TaskExecutor separately, so the nodes in a batch start
     * independently and nodeFinish runs on whatever thread finishes a node's last action.
     */
    private fun runLinks(sourceLinks: List<Link>, targetNodes: List<Node>) {
        sourceLinks.forEach { link ->
            TaskExecutor.instance.execute {
                // With no node matching the link's target, node is null; the runner then starts no
                // actions and this branch of the graph never finishes.
                val node = targetNodes.find { it.actionsID == link.target }
                // Example: index 10 with the node at position 2 in nodes gives 12.
                val nodeID = nodes.indexOf(node) + index
                TimelineNodeRunner(
                    node = node,
                    index = nodeID,
                    jsonPath = jsonPath,
                    delay = link.delay,
                    onAction = doAction,
                    nodeFinish = { actionID ->
                        // 此link的target节点已经完全执行完毕
                        sourceLinks.find { it.target == actionID }?.isFinished = true
                        // 找到target是此actionID的全部link
                        val nextLinks = links.filter { it.target == actionID }
                        // NOTE: 若此节点的所有的前一条(多条)link已经执行完，方可执行此节点后的全部链接
                        if (nextLinks.all { it.isFinished }) {
                            // 查看是否还有下一个link,有则执行
                            val nextLinks2 = links.filter { it.source == actionID }
                            // Example: if two end nodes remain, the first to finish fails the
                            // all-links check below and only the last one calls linkFinish.
                            if (nextLinks2.isEmpty()) {
                                // NOTE: 最后一个节点全部执行完毕 方可回调到课程流程引擎
                                if (links.all { it.isFinished }) {
                                    linkFinish.invoke()
                                }
                            } else {
                                // 找出下一批link对应的节点
                                val nextTargetNodes = nodes.filter { it.actionsID in nextLinks2.asSequence().map { link -> link.target } }
                                // 如果nextLinks2不为空，执行下一批link
                                runLinks(nextLinks2, nextTargetNodes)
                            }
                        }
                    }
                )
            }
        }
    }

    /**
     * Returns the offset added to every node position by this scheduler.
     */
    fun getOffset() = index
}
