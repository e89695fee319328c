package com.zendeno.frontend.mcp.hotspots

import com.zendeno.core.naming.NamedNode
import com.zendeno.core.model.CallNode

/**
 * A [MergedNode] that also carries a name, taken from [before] if it is a [NamedNode] and from
 * [after] otherwise.
 */
internal open class NamedMethodNode(
	before: CallNode?,
	after: CallNode?,
	afterNanos: Long,
	metricId: Int,
) : MergedNode(before, after, afterNanos, metricId), NamedNode {
	/**
	 * Without a named before, after must be a non-null NamedNode or this throws. A null name
	 * becomes "".
	 */
	private val name: String = (before as? NamedNode ?: after!! as NamedNode).nodeName() ?: ""

	override fun nodeName() = name
}
