package com.zendeno.frontend.mcp.hotspots

import com.zendeno.core.model.CallNode
import com.zendeno.core.model.SampledTreeNode

import kotlin.math.abs

/** True if the absolute value of the node is below the cutoff, so that it can be pruned. */
fun CallNode.isBelowCutoff(cutoffAbsoluteValue: Long): Boolean =
    abs(value) < cutoffAbsoluteValue

/** The kind id of sampled and diff nodes, 0 for all other node types. */
fun kindId(node: CallNode): Int = when (node) {
    is SampledTreeNode -> node.kindId
    is MergedNode -> node.kindId
    else -> 0
}

/** The flag id of sampled and diff nodes, 0 for all other node types. */
fun flagId(node: CallNode): Int = when (node) {
    is SampledTreeNode -> node.flagId
    is MergedNode -> node.flagId
    else -> 0
}
