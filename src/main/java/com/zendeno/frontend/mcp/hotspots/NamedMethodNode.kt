package com.zendeno.frontend.mcp.hotspots

import com.zendeno.core.naming.NamedNode
import com.zendeno.core.model.CallNode

/**
 * A [MergedNode] that also carries a name, taken from [current] if it is a [NamedNode] and from
 * [baseline] otherwise.
 */
internal open class NamedMethodNode(
	current: CallNode?,
	baseline: CallNode?,
	payloadCutoff: Long,
	metricId: Int,
) : MergedNode(current, baseline, payloadCutoff, metricId), NamedNode {
	/**
	 * Without a named current, baseline must be a non-null NamedNode or this throws. A null name
	 * becomes "".
	 */
	private val name: String = (current as? NamedNode ?: baseline!! as NamedNode).nodeName() ?: ""

	override fun nodeName() = name
}
