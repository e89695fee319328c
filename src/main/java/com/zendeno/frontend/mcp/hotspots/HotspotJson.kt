/*
 * Writes a performance type's metric or thread-status, aggregation and thread-scope properties
 * into an open JSON object. It also exposes baseline, folded-child and pruned-payload counts on
 * call nodes, each falling back to zero unless the node is a MergedNode.
 */
package com.zendeno.frontend.mcp.hotspots

import com.zendeno.core.model.CallNode
import com.zendeno.core.model.aggregation.AggregationType
import com.zendeno.frontend.mcp.support.PerformanceDataType
import com.zendeno.frontend.mcp.support.Slugs
import com.zendeno.frontend.mcp.support.ThreadScope
import tools.jackson.core.JsonGenerator

/**
 * Writes the metric or thread status, a non-default aggregation and the thread scope of [perf].
 */
fun writeThreadProperties(
    gen: JsonGenerator,
    perf: PerformanceDataType,
) {
    // Exactly one of metric or threadStatus is written: the slugified metric when it is set,
    // otherwise the thread status key.
    perf.metric?.let { gen.writeStringProperty("metric", Slugs.slugify(it)) } ?: gen.writeStringProperty("threadStatus", perf.threadStatus.key)
    if (perf.aggregation != AggregationType.DEFAULT) gen.writeStringProperty("aggregation", perf.aggregation.displayName())
    // Each scope writes at most one key, so the all-threads scope leaves both thread and
    // threadGroup absent.
    when (val scope = perf.threadSelection) {
        ThreadScope.AllScope -> Unit // default: omitted
        ThreadScope.VirtualScope -> gen.writeStringProperty("thread", "virtual")
        is ThreadScope.SingleScope -> gen.writeNumberProperty("thread", scope.threadId)
        is ThreadScope.GroupScope -> gen.writeStringProperty("threadGroup", scope.groupName)
    }
}

internal val CallNode.baselineValue: Long get() = if (this is MergedNode) baseValue else 0

internal val CallNode.foldedChildCount: Int get() = if (this is MergedNode) foldedChildren else 0

internal val CallNode.prunedPayloadCount: Int get() = if (this is MergedNode) prunedPayloads else 0
