package com.zendeno.frontend.mcp.hotspots

import com.zendeno.core.model.CallNode

/**
 * Removes the direct children of [node] that match [predicate].
 */
inline fun <T : CallNode> removeMatching(node: T, predicate: (T) -> Boolean) {
	val iterator = node.childIterator()

	while (iterator.hasNext()) {
		// Unchecked: every child must be of the node's type T.
		@Suppress("UNCHECKED_CAST")
		val child = iterator.next() as T

		if (predicate(child)) iterator.remove()
	}
}
