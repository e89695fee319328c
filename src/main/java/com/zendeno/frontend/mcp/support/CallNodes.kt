package com.zendeno.frontend.mcp.support

import com.zendeno.core.model.CallNode
import com.zendeno.core.model.StackFrameRecord

/** True for every node - the default predicate for [ancestorsMatching]. */
private fun alwaysTrue(node: CallNode) = true

/**
 * The stack frame records of this node and its ancestors - ending just before
 * the root - that satisfy [selects], ordered root first.
 *
 * The default [selects] selects every node.
 */
fun CallNode.ancestorsMatching(selects: (CallNode) -> Boolean = ::alwaysTrue): List<StackFrameRecord> {
    val frames = ArrayList<CallNode>()
    var current: CallNode? = this
    // The loop stops at the node with no parent, so the root is never included; on the root itself
    // the result is empty.
    while (current?.parent != null) {
        if (selects(current)) {
            frames.add(current)
        }
        current = current.parent
    }
    // Frames are collected leaf first and then reversed to put the root first.
    return frames.asReversed().map { it.toStackFrameRecord() }
}
