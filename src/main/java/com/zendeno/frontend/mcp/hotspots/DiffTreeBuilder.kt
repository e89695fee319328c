/*
 * Walks a call tree and a baseline tree side by side, pairs each node's children by method id,
 * line number and payload description, and builds a MergedNode tree from the pairs. A queue of
 * DiffEntry triples carries each diff node together with its two source nodes. Children that are
 * small on both sides only raise their parent's foldedChildren count. The largest absolute values
 * seen during the walk set the thresholds of a PrunedNodeFilter, which is attached to the result.
 */
package com.zendeno.frontend.mcp.hotspots

import com.zendeno.core.config.session.ExceptionalTimeType
import com.zendeno.core.model.CallNode
import com.zendeno.core.tree.PayloadCallNode
import com.zendeno.core.tree.named.NamedMethodCallNode
import com.zendeno.core.util.TreeFilter

import kotlin.math.abs
import kotlin.math.max

/**
 * Creates a unified call tree for comparing a call tree with a baseline call tree.
 */
object DiffTreeBuilder {

    /**
     * Merges a call tree and a baseline call tree into one diff tree. Children of both trees that
     * stay below the cutoff are only counted on their parent instead of being added.
     */
    fun buildDiffTree(callTree: CallNode, baselineTree: CallNode, metricId: Int = ExceptionalTimeType.defaultId()): MergedNode {
        val topValue = max(callTree.value, baselineTree.value)
        // The cutoff is taken relative to the larger root: roots of 2000 and 1500 with a
        // percentage of 1 give a cutoff of 20.
        val cutoffAbsoluteValue = (topValue * CallTreeSupport.diffCutoffPercentage / 100).toLong()
        val diffTree = MergedNode(callTree, baselineTree, cutoffAbsoluteValue, metricId)

        val emptyLookup: MutableMap<TreeIdentifier, CallNode> = mutableMapOf()

        // One key is reused for every lookup. It can be mutated because it is only passed to
        // remove and is never stored in a map.
        val treeIdentifier = TreeIdentifier(0, 0, null)

        var maxValue = 0L
        var maxPayloadValue = 0L

        val nodeStack = mutableListOf(DiffEntry(diffTree, callTree, baselineTree))

        while (!nodeStack.isEmpty()) {

            // removeFirst makes the list a queue, so the trees are processed breadth-first.
            val diffEntry = nodeStack.removeFirst()
            val diffNode = diffEntry.diffTree
            val callTreeNode = diffEntry.callTree
            val baselineTreeNode = diffEntry.baselineTree

            maxValue = max(maxValue, abs(diffNode.value))
            maxPayloadValue = max(maxPayloadValue, diffNode.payloads.maxOfOrNull { abs(it.getTime(metricId)) } ?: 0L)

            // If two baseline children share an identifier, associateByTo keeps the later one.
            val baseNodeLookup = if (baselineTreeNode != null && baselineTreeNode.childCount > 0)
                baselineTreeNode.childIterator().asSequence().associateByTo(HashMap()) {
                    TreeIdentifier(it.methodId(), it.lineNumber, (it as? PayloadCallNode)?.payloadDescription)
                }
            else emptyLookup

            callTreeNode?.childIterator()?.forEach { newChildNode ->
                treeIdentifier.methodId = newChildNode.methodId()
                treeIdentifier.lineNumber = newChildNode.lineNumber
                treeIdentifier.payloadDescription = (newChildNode as? PayloadCallNode)?.payloadDescription
                // Removing the match leaves in the map only those baseline children that have no
                // call tree counterpart, for the loop below.
                val matchingBaseNode = baseNodeLookup.remove(treeIdentifier)

                // A child is folded only when both sides are below the cutoff, and a missing
                // baseline side counts as below. For example, with a cutoff of 20, values of 15
                // and -30 keep the child, because abs(-30) is 30.
                if ((matchingBaseNode == null || matchingBaseNode.isBelowCutoff(cutoffAbsoluteValue))
                        && newChildNode.isBelowCutoff(cutoffAbsoluteValue)) {
                    diffNode.foldedChildren++
                } else {
                    val newTreeNode = createDiffNode(newChildNode, matchingBaseNode, cutoffAbsoluteValue, metricId)
                    diffNode.addChild(newTreeNode)
                    nodeStack.add(DiffEntry(newTreeNode, newChildNode, matchingBaseNode))
                }
            }
            baseNodeLookup.values.forEach {
                if (!it.isBelowCutoff(cutoffAbsoluteValue)) {
                    val newTreeNode = createDiffNode(null, it, cutoffAbsoluteValue, metricId)
                    diffNode.addChild(newTreeNode)
                    nodeStack.add(DiffEntry(newTreeNode, null, it))
                } else diffNode.foldedChildren++
            }
        }
        // This is integer division: a largest diff of 500 with a percentage of 2 gives a cutoff of
        // 10.
        val diffNodeCutoffAbsoluteValue = maxValue * CallTreeSupport.cutoffPercentage / 100
        val payloadCutoffAbsoluteValue = maxPayloadValue * CallTreeSupport.cutoffPercentage / 100
        diffTree.addFilter(PrunedNodeFilter(diffNodeCutoffAbsoluteValue, payloadCutoffAbsoluteValue, metricId))
        return diffTree
    }

    /**
     * The properties are vars so that the single lookup key can be re-pointed. Equality covers all
     * three fields, so a null payload description matches only null.
     */
    private data class TreeIdentifier(
        var methodId: Long,
        var lineNumber: Short,
        var payloadDescription: String?) {
    }
    /**
     * Filter that removes nodes that fall below the specified threshold values from a call tree. The
     * filter is applied to the call tree after it is constructed.
     *
     */
    class PrunedNodeFilter(
        private val nodeCutoff: Long,
        private val payloadCutoff: Long,
        private val metricId: Int,
    ) : TreeFilter<CallNode>() {

        /**
         * Drops every payload whose absolute time for metricId is below payloadCutoff and records
         * how many were dropped. The node is removed only when it then has no payloads, no
         * children, and an absolute value below nodeCutoff. In that case a MergedNode parent
         * counts it in foldedChildren.
         */
        override fun postVisitShouldRemove(node: CallNode): Boolean {
            // The filter requires a tree made of MergedNode instances; any other node throws a
            // ClassCastException.
            val diffNode = node as MergedNode
            if (diffNode.payloads.isNotEmpty()) {
                val newPayloads = diffNode.payloads.filterTo(ArrayList()) {
                    abs(it.getTime(metricId)) >= payloadCutoff
                }
                diffNode.prunedPayloads = diffNode.payloads.size - newPayloads.size
                diffNode.payloads = newPayloads
            }
            val remove = diffNode.payloadCount == 0 && diffNode.childCount == 0 &&
                    node.isBelowCutoff(nodeCutoff)
            if (remove) {
                val parent = diffNode.parent as? MergedNode
                if (parent != null) {
                    parent.foldedChildren++
                }
            }
            return remove
        }
    }

    /**
     * A diff tree node together with the call tree and baseline tree nodes that are matched into it.
     */
    private data class DiffEntry(
        val diffTree: MergedNode,
        val callTree: CallNode?,
        val baselineTree: CallNode?)

    /**
     * A NamedMethodNode is created when either side is a NamedMethodCallNode; otherwise a plain
     * MergedNode is created.
     */
    private fun createDiffNode(
        callTreeNode: CallNode?, baselineTreeNode: CallNode?,
        cutoffAbsoluteValue: Long,
        metricId: Int,
    ): MergedNode {
        return if (callTreeNode is NamedMethodCallNode || baselineTreeNode is NamedMethodCallNode)
            NamedMethodNode(callTreeNode, baselineTreeNode, cutoffAbsoluteValue, metricId)
        else MergedNode(callTreeNode, baselineTreeNode, cutoffAbsoluteValue, metricId)
    }
}
